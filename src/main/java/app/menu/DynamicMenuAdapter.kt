package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.cydenia.app.data.DynamicMenuItem
import it.cydenia.app.R

/**
 * Adapter class for dynamic menu recycler view.
 */
internal class DynamicMenuAdapter(
    private val items: ArrayList<DynamicMenuItem>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<DynamicMenuAdapter.ViewHolder>() {

    /**
     * Interface for item click callback.
     */
    interface OnItemClickListener {
        fun onItemClick(item: DynamicMenuItem)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val menuItem = items[position]
        holder.titleText.text = menuItem.title
        // Set on every bind because a recycled holder is reused for other positions; capturing
        // menuItem makes a click report the row shown now.
        holder.root.setOnClickListener { listener.onItemClick(menuItem) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the row's layout params resolve.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.MENU_ITEM, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Internal view holder for recyclerview pattern.
     * @param root the [View] of a single menu item.
     */
    internal inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        /**
         * Looked up once per holder, so binding does not search the view tree again.
         */
        val titleText: TextView = itemView.findViewById(R.id.MENU_TITLE)
    }
}
