package com.torterel.pci.Adapters

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.torterel.pci.Models.Static.AdapterItem

/**
 * A spinner whose drop-down rows are check boxes, so several items can be chosen. The closed
 * spinner shows the checked names, or emptyText when none is checked. selectedItems gives the
 * checked ids joined by commas.
 */
class MultiSpinnerAdapter(context: Context, @LayoutRes private val layoutResource: Int, private val items: List<AdapterItem>, private val emptyText: String) : ArrayAdapter<AdapterItem>(context, layoutResource, items) {

    val selectedItems: String
        get() = items.filter { it.isSelected }.joinToString(",") { it.id }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView as? TextView) ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false) as TextView
        val names = items.filter { it.isSelected }.joinToString(", ") { it.name }
        view.text = if (names.isEmpty()) emptyText else names
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView as? CheckBox) ?: LayoutInflater.from(context).inflate(layoutResource, parent, false) as CheckBox
        val item = items[position]
        view.setOnCheckedChangeListener(null)
        view.text = item.name
        view.isChecked = item.isSelected
        view.setOnCheckedChangeListener { _, checked ->
            item.isSelected = checked
            notifyDataSetChanged()
        }
        return view
    }
}
