package notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import it.cydenia.app.R.color as ColorIds
import it.cydenia.app.R.drawable as Drawables
import it.cydenia.app.R.string as ResString

class NotificationHelper {
    companion object
    
    /**
     * NotificationChannel needs API 26. Creating a channel whose id already exists does not add a
     * second one, so this can run on every build.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel("cydenia_unlock", context.getString(ResString.channelName), NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
    }

    /**
     * The channel id must match the one registered in createChannel.
     */
    private fun createBuilder(context: Context) =
            NotificationCompat.Builder(context, "cydenia_unlock")
                    .setColor(ContextCompat.getColor(context, ColorIds.accent))
                    .setSmallIcon(Drawables.notificationIcon)
    
    fun buildNotification(context: Context): Notification {
        // Runs before building so the channel exists when the notification is posted.
        createChannel(context)
        return createBuilder(context)
                .setContentTitle(context.getString(ResString.notificationTitle))
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(context.getString(ResString.notificationTitle)))
                .setOngoing(true)
                .setVisibility(-1)
                .build()
    }
}
