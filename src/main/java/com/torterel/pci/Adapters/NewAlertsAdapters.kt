/*
 * Shows a list of SecurityNews items as RecyclerView cards with title, feed name, plain-text
 * summary and a reformatted publish date, and hands the tapped item to the supplied callback.
 * onCreateViewHolder inflates a row, ViewHolder looks up its views once, and onBindViewHolder
 * fills them for each position. getItemCount reads the same list, so changes to it must be
 * reported to the adapter.
 */
package com.torterel.pci.Adapters

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.torterel.pci.Models.SecurityNews
import com.torterel.pci.R

import java.text.SimpleDateFormat

class NewAlertsAdapters(private val items: ArrayList<SecurityNews>, val clickListener: (SecurityNews) -> Unit) : RecyclerView.Adapter<NewAlertsAdapters.ViewHolder>(){

    private var API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * For example, a published value of "2018-03-05T14:07:09.123Z" parses and displays as
     * "03/5/2018", because the day has no zero padding.
     */
    private var SIMPLE_DATE_FIELD_FORMAT = "MM/d/yyyy"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.alert_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: SecurityNews = items[position]
        holder.txtTitle?.text = item.attributes.title
        // The tag carries the item id on the title view for code that reads it from the view.
        holder.txtTitle?.tag = item.id
        holder.txtFeed?.text = item.attributes.feed.name
        // Html.fromHtml turns the summary's markup into styled text, and toString then drops the
        // styling, leaving plain text.
        holder.txtSummary?.text = Html.fromHtml(item.attributes.summary).toString()

        // A missing or empty date skips this block. A parse failure is only logged, so it affects
        // just the published field, which then stays blank, and the rest of the row is already bound.
        holder.txtPublished?.text = ""
        if(!item.attributes.published.isNullOrEmpty() && item.attributes.published.length > 0){
            try {
                val apiFormat = SimpleDateFormat(API_DATE_FORMAT)
                val parsedDate = apiFormat.parse(item.attributes.published)
                val simpleDateFormat = SimpleDateFormat(SIMPLE_DATE_FIELD_FORMAT)
                holder.txtPublished?.text = simpleDateFormat.format(parsedDate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The listener is set again on every bind, so a recycled card reports the item now shown
        // in it.
        holder.cardItem?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                clickListener(item)
            }
        })


    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each view stays null if its id is missing from the row layout, and the safe calls in
     * onBindViewHolder then skip it.
     */
    class ViewHolder (row: View?) : RecyclerView.ViewHolder(row){
        var txtTitle: TextView? = null
        var txtFeed: TextView? = null
        var txtPublished: TextView? = null
        var txtSummary: TextView? = null
        var cardItem : CardView? = null
        init {
            txtTitle = row?.findViewById(R.id.alert_item_title)
            txtFeed = row?.findViewById(R.id.alert_item_feed)
            txtPublished = row?.findViewById(R.id.alert_item_published)
            txtSummary = row?.findViewById(R.id.alert_item_summary)
            cardItem = row?.findViewById(R.id.alert_item_card)
        }
    }



}
