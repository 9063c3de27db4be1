/*
 * Supplies spinner views for a list of AdapterItem values, using one helper for both the closed
 * spinner and its dropdown so they look alike. The helper reuses a recycled view when given one
 * and otherwise inflates layoutResource, whose root must be a TextView or the cast fails.
 */
package com.torterel.pci.Adapters

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.torterel.pci.Models.Static.AdapterItem

class SpinnerAdapter(context: Context, @LayoutRes private val layoutResource: Int, private val items: List<AdapterItem>) : ArrayAdapter<AdapterItem>(context, layoutResource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position, convertView, parent)
    }

    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: TextView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(layoutResource, parent, false) as TextView
        } else {
            view = convertView as TextView
        }
        // The item's id goes into the view tag so it can be read back from the view itself.
        view.text = items[position].name
        view.tag = items[position].id

        return view
    }

}
