/*
 * Shows a fixed placeholder screen: onCreateView inflates the layout and fills its image and
 * message from fixed resources, so the fragment needs no arguments and newInstance only builds a
 * plain instance.
 */
package app.reservation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.cydenia.app.R

/**
 *
 * Show a placeholder view
 */
internal class PlaceholderFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.PLACEHOLDER, container, false)
        view.findViewById<ImageView>(R.id.IMAGE).setImageResource(R.drawable.ICON)
        // getString resolves the resource through the fragment's attached context.
        view.findViewById<TextView>(R.id.MESSAGE_TEXT).text = getString(R.string.MESSAGE)
        return view
    }

    companion object {

        fun newInstance() = PlaceholderFragment()
    }
}
