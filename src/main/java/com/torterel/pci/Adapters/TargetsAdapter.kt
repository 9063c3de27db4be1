/*
 * Binds a list of Target items to RecyclerView rows showing name, hosts and comment. Tapping a
 * row's edit icon hands that row's Target to the caller's clickListener. onCreateViewHolder
 * inflates one row layout, and onBindViewHolder fills it for each position.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.torterel.pci.Models.Target
import com.torterel.pci.R

import java.util.ArrayList

class TargetsAdapter(private val items : ArrayList<Target>, var activity: Activity,
                     private val clickListener: (Target) -> Unit) : RecyclerView.Adapter<TargetsAdapter.ViewHolder>() {
    class ViewHolder(row: View?) : RecyclerView.ViewHolder(row){
        var txtName: TextView? = row?.findViewById(R.id.target_item_name)
        var txtHostnames: TextView? = row?.findViewById(R.id.target_item_hostnames)
        var txtComment : TextView? = row?.findViewById(R.id.target_item_comment)
        var btnEditTarget : ImageView? = row?.findViewById(R.id.targets_edit_target)

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): TargetsAdapter.ViewHolder {
        val layoutView: View= LayoutInflater.from(parent?.context).inflate(R.layout.target_item_layout, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: TargetsAdapter.ViewHolder?, position: Int) {
        val itm = items[position]
        viewHolder!!.txtName?.setText(itm.name)
        viewHolder.txtHostnames?.setText(itm.hosts)

        // A comment stored as the text "null" is shown as an empty string.
        viewHolder.txtComment?.setText(if(itm.comment == "null") "" else itm.comment)

        // The listener is reattached on every bind, so a recycled row reports the item now at its
        // position rather than the one it first showed.
        viewHolder.btnEditTarget?.setOnClickListener { clickListener(itm) }
    }

}
