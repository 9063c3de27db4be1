/*
 * Feeds a list of Country rows built from the static_list_item layout, showing each name and
 * keeping its code in the text view's tag. getPosition turns a country name back into an index
 * into the same items.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.torterel.pci.Models.Static.Country
import com.torterel.pci.R

import java.util.ArrayList

class CountryAdapter : BaseAdapter {
    private var activity: Activity? = null
    private var items: ArrayList<Country>

    constructor(activity: Activity,  items: ArrayList<Country>) {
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
        val holder: CountryAdapter.ViewHolder

        // Only a freshly inflated row gets a ViewHolder; a recycled row already carries one in its
        // tag, so findViewById runs once per row view.
        if (convertView == null) {
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.static_list_item, null)
            holder = CountryAdapter.ViewHolder(view)
            view?.setTag(holder)
        } else {
            holder = convertView.getTag() as CountryAdapter.ViewHolder
        }

        val country = items.get(position)
        holder.txtName?.setText(country._countryName)
        // The tag is overwritten on each bind, so a recycled row holds the code of the country it
        // now shows.
        holder.txtName?.setTag(country._countryCode)

        return view as View
    }

    override fun getItem(position: Int): Country {
        return items.get(position)
    }

    /**
     * Index of the first country whose name equals name, or 0 when none does.
     */
    fun getPosition(name: String): Int
    {
        var i = 0
        for(country in items)
        {
            if(country._countryName == name) return i
            else i += 1
        }
        // Index 0 doubles as the not-found answer, so a missing name cannot be told apart from the
        // first country.
        return 0
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
