/*
 * Shows a loading screen with a message passed through the fragment's arguments: newInstance
 * stores the message in a Bundle, onCreate reads it back into loadingMessage, and onCreateView
 * puts it on the inflated text view.
 */
package app.reservation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import it.cydenia.app.R

/**
 *
 * Simple fragment used to provide loading feedback.
 * Grab the message string from the fragment's argument
 */
internal class LoadingFragment : Fragment() {

    private var loadingMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let {
            loadingMessage = it.getString("loading_message")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Cloning the inflater with LOADING_THEME styles this layout with that theme instead of
        // the activity's own.
        val view = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.LOADING_THEME))
            .inflate(R.layout.LOADING, container, false)
        // Without a supplied message, loadingMessage stays null and the text shows empty.
        view.findViewById<TextView>(R.id.LOADING_TEXT).text = loadingMessage
        return view
    }

    companion object {
        fun newInstance(message: String) = LoadingFragment().also { fragment ->
            Bundle().also {
                it.putString("loading_message", message)
                fragment.arguments = it
            }
        }

    }
}
