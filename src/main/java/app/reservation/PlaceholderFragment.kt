package app.reservation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.cydenia.app.R.drawable as Drawables
import it.cydenia.app.R.layout as LayoutIds
import it.cydenia.app.R.id as ResId
import it.cydenia.app.R.string as ResString

/**
 *
 * Show a placeholder view
 */
internal class PlaceholderFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(LayoutIds.PLACEHOLDER, container, false)
        // Image and message are fixed resources, so every instance shows the same placeholder.
        view.findViewById<ImageView>(ResId.IMAGE).setImageResource(Drawables.ICON)
        view.findViewById<TextView>(ResId.MESSAGE_TEXT).text = getString(ResString.MESSAGE)
        return view
    }

    companion object {

        fun newInstance() = PlaceholderFragment()
    }
}
