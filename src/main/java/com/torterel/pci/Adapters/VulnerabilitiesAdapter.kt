/*
 * Binds a list of Vulnerability items to RecyclerView cards showing name, CVSS base score, host,
 * port and exception status. The details button and the whole card both pass the bound
 * Vulnerability to the caller's clickListener.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.torterel.pci.Models.Vulnerability
import com.torterel.pci.R

import java.util.ArrayList

class VulnerabilitiesAdapter(private val items : ArrayList<Vulnerability>, var activity: Activity,
                     val clickListener: (Vulnerability) -> Unit) : RecyclerView.Adapter<VulnerabilitiesAdapter.ViewHolder>() {
    /**
     * Caches every view the bind step writes to, found once when the row is inflated.
     */
    class ViewHolder(row: View?) : RecyclerView.ViewHolder(row){
        var txtName: TextView? = row?.findViewById(R.id.vulnerability_item_name)
        var txtCvssScore: TextView? = row?.findViewById(R.id.vulnerability_item_cvss_scan)
        var txtHost : TextView? = row?.findViewById(R.id.vulnerability_item_host)
        var txtPort : TextView? = row?.findViewById(R.id.vulnerability_item_port)
        var txtExceptionStatus : TextView? = row?.findViewById(R.id.vulnerability_item_exception_status)

        var btnDetails: ImageButton? = row?.findViewById(R.id.vulnerability_item_details_btn)

        var itemCardView: CardView? = row?.findViewById(R.id.vulnerability_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VulnerabilitiesAdapter.ViewHolder {
        val layoutView: View= LayoutInflater.from(parent?.context).inflate(R.layout.vulnerability_item_layout, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: VulnerabilitiesAdapter.ViewHolder?, position: Int) {
        val itm = items[position]
        viewHolder!!.txtName?.setText(itm.name)
        // Requires nvt to be non-null for every item, since the non-null assertion throws
        // otherwise.
        viewHolder.txtCvssScore?.setText(itm.nvt!!.cvss_base)
        viewHolder.txtHost?.setText(itm.host)
        viewHolder.txtPort?.setText(itm.port)

        // Shows the override status only when overrides exists and its status is not the text
        // "null". Otherwise the label is set to empty, which also clears any status left on a
        // recycled card.
        viewHolder.txtExceptionStatus?.setText(if(itm.overrides != null) (if(itm.overrides!!.status != "null") itm.overrides!!.status else "") else "")

        // Both handlers are set on every bind, so a recycled card reports the item now at this
        // position.
        viewHolder.btnDetails?.setOnClickListener { clickListener(itm) }

        viewHolder.itemCardView?.setOnClickListener { clickListener(itm) }

    }

}
