/*
 * Shows a bottom sheet listing menu items taken from the fragment's arguments and, on a tap, opens
 * the item's target either in WebViewActivity or through an external app, then closes the sheet.
 * onCreateView reads the list, wraps it in a DynamicMenuAdapter whose click callback does this
 * routing, and attaches it with a linear layout manager.
 */
package app.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import it.cydenia.app.activities.WebViewActivity
import it.cydenia.app.data.DynamicMenuItem
import it.cydenia.app.R

/**
 * Class that represents the fragment that display the dynamic menu.
 */
internal class MenuBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var listView: RecyclerView

    private var menuItems = ArrayList<DynamicMenuItem>()

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.BOTTOM_SHEET_MENU, group, false)
        listView = view.findViewById(R.id.MENU_LIST)
        // The arguments must hold an ArrayList under this key; if the arguments or the entry are
        // missing, the cast of null throws.
        menuItems = arguments?.get("cydenia_dynamic_menu_list") as ArrayList<DynamicMenuItem>
        val adapter = DynamicMenuAdapter(menuItems, object : DynamicMenuAdapter.OnItemClickListener {
            override fun onItemClick(item: DynamicMenuItem) {
                // 0: open in the in-app web view, 1: open with an external app
                if (item.type == 0) {
                    val i = Intent(activity, WebViewActivity::class.java)
                    i.putExtra("cydenia_web_view_url", item.target)
                    this@MenuBottomSheetFragment.startActivity(i)
                } else if (item.type == 1) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.target))
                    this@MenuBottomSheetFragment.startActivity(i)
                }
                // Runs after either branch and also for any other type value, so an item of
                // unknown type only closes the sheet.
                dismiss()
            }
        })
        listView.adapter = adapter
        val layoutManager = LinearLayoutManager(context)
        listView.layoutManager = layoutManager
        return view
    }

    companion object {
        fun newInstance() = MenuBottomSheetFragment()
    }
}
