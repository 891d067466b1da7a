/*
 * Produces the ongoing notification posted on the "cydenia_unlock" channel: buildNotification
 * registers the channel first, then adds title, expanded text and flags to a builder already
 * preset with the accent color and small icon.
 */
package notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import it.cydenia.app.R

class NotificationHelper {
    companion object
    
    private fun createChannel(context: Context) {
        // Registering an id that already exists does not add a second channel, so this can run on
        // every build.
        val channel = NotificationChannel("cydenia_unlock", context.getString(R.string.channelName), NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
    }

    /**
     * The channel id must match the one registered in createChannel for the notification to be
     * posted on that channel.
     */
    private fun createBuilder(context: Context) =
            NotificationCompat.Builder(context, "cydenia_unlock")
                    .setColor(ContextCompat.getColor(context, R.color.accent))
                    .setSmallIcon(R.drawable.notificationIcon)
    
    fun buildNotification(context: Context): Notification {
        createChannel(context)
        return createBuilder(context)
                .setContentTitle(context.getString(R.string.notificationTitle))
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.notificationTitle)))
                .setOngoing(true)
                .setVisibility(-1)
                .build()
    }
}
