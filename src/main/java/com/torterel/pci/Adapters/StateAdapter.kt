/*
 * Supplies rows for an AdapterView from a list of USState items, each row a single text view
 * showing the state's abbreviation. getView inflates a row only when no recycled view is handed
 * in, and keeps that row's TextView in a ViewHolder stored as its tag. getPosition maps a full
 * state name back to its index.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.torterel.pci.Models.Static.USState
import com.torterel.pci.R

import java.util.ArrayList

class StateAdapter : BaseAdapter {
    private var activity: Activity? = null
    private var items: ArrayList<USState>

    constructor(activity: Activity,  items: ArrayList<USState>) {
        this.activity = activity
        this.items = items
    }

    /**
     * Looks up the text view once per inflated row, so recycled rows skip findViewById.
     */
    private class ViewHolder(row: View?) {
        var txtName: TextView? = null

        init {
            this.txtName = row?.findViewById(R.id.static_item_text)

        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: StateAdapter.ViewHolder

        // A recycled row already carries the holder set below as its tag, so only new rows are
        // inflated.
        if (convertView == null) {
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.static_list_item, null)
            holder = StateAdapter.ViewHolder(view)
            view?.setTag(holder)
        } else {
            holder = convertView.getTag() as StateAdapter.ViewHolder
        }

        val state = items.get(position)
        // The abbreviation is shown; the full name is kept in the tag
        holder.txtName?.setText(state._usStateAbbreviation)
        holder.txtName?.setTag(state._usStateName)


        return view as View
    }

    override fun getItem(position: Int): USState {
        return items.get(position)
    }

    /**
     * Linear search by full name that returns 0 when no state matches, so an unknown name gives
     * the same result as the first item.
     */
    fun getPosition(name: String): Int
    {
        var i = 0
        for(state in items)
        {
            if(state._usStateName == name) return i
            else i += 1
        }
        return 0
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
