/*
 * Supplies rows for an AdapterView from a list of Timezone items, each shown by its timezoneName
 * in a single text view. A row is inflated only when no recycled view is passed in, and its
 * TextView is cached in a ViewHolder stored as the row's tag. getPosition turns a timezone name
 * back into its index.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.torterel.pci.Models.Static.Timezone
import com.torterel.pci.R

import java.util.ArrayList

class TimezoneAdapter : BaseAdapter {
    private var activity: Activity? = null
    private var items: ArrayList<Timezone>

    constructor(activity: Activity,  items: ArrayList<Timezone>) {
        this.activity = activity
        this.items = items
    }

    private class ViewHolder(row: View?) {
        var txtName: TextView? = null

        init {
            this.txtName = row?.findViewById(R.id.static_item_text)

        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: ViewHolder

        // Only new rows are inflated, because a recycled row's tag already holds its ViewHolder.
        if (convertView == null) {
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.static_list_item, null)
            holder = ViewHolder(view)
            view?.setTag(holder)
        } else {
            holder = convertView.getTag() as ViewHolder
        }

        val timezone = items.get(position)
        holder.txtName?.setText(timezone.timezoneName)


        return view as View
    }

    override fun getItem(position: Int): Timezone {
        return items.get(position)
    }

    /**
     * Returns the first index whose timezoneName equals name, or 0 when none matches, which is the
     * same result as a match on the first item.
     */
    fun getPosition(name: String): Int
    {
        var i = 0
        for(state in items)
        {
            if(state.timezoneName == name) return i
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
