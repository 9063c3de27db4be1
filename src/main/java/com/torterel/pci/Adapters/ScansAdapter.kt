/*
 * Renders a list of Scan objects as RecyclerView rows, showing name, progress, status, target,
 * last and next run times, and an action button. onCreateViewHolder inflates a row, and its
 * ViewHolder caches the child views. onBindViewHolder then fills those views from the scan at that
 * position, colours the status, and picks the button's label, colour and enabled state from the
 * status string. Both row buttons report back through the single clickListener, so the caller
 * decides what each action does.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.torterel.pci.Models.Scan
import com.torterel.pci.R
import com.torterel.pci.Utills.Constants.Companion as Constants

import java.text.SimpleDateFormat

/**
 * clickListener receives the bound scan plus either the label shown on the start button or the
 * literal "editScan" from the edit icon. items is read by index, so changes to the list need an
 * adapter notification before rows rebind.
 */
class ScansAdapter(private val items: ArrayList<Scan>, var activity: Activity, private val clickListener: (Scan, String) -> Unit) : RecyclerView.Adapter<ScansAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.scan_item_layout, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every view property is set on every bind, because holders are recycled and would otherwise
     * keep text, colours, visibility and listeners from an earlier scan.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder?, position: Int) {

        if(position != items.size) {
            var itm = items[position]
            var btnText: String
            viewHolder!!.txtName?.text = itm.name
            viewHolder.txtProgress?.text = itm.progress.toString() + "%"
            viewHolder.txtStatus?.text = itm.status

            viewHolder.txtTargetName?.text = itm.target!!.name

            // A scan that never finished reports its end time as the string "null" or as ""
            if(itm.last_report!!.scan_end!="null" && itm.last_report!!.scan_end.isNotEmpty()){
                // DateFormat.parse reads only the leading year-to-minute part, in the default time
                // zone, and ignores any trailing seconds or offset. So the formatted time always
                // shows seconds as 00, and weekday and month names follow the default locale.
                val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")

                val date = iso8601Format.parse(itm.last_report!!.scan_end)
                val lastScanDate = SimpleDateFormat("EEEE dd MMMM yyyy HH:mm:ss").format(date)
                viewHolder.txtLastScan?.text = lastScanDate
                // This next-run text is only a reset, since the next_time block further down sets
                // it for every scan.
                viewHolder.txtNextScan?.text = ""
            }else{
                viewHolder.txtLastScan?.text = ""
                viewHolder.txtNextScan?.text = ""
            }

            // Done gets its own colour, the three stop-related statuses share another, and every
            // other status, including an empty one, falls to the default colour.
            if (itm.status == Constants.ScanStatus.Done.rawVal) {
                viewHolder.txtStatus?.setTextColor(activity.resources.getColor(R.color.colorCloneSystemsScanDoneStatus))
            }else if(itm.status==Constants.ScanStatus.Stopped.rawVal || itm.status==Constants.ScanStatus.StopWaiting.rawVal || itm.status==Constants.ScanStatus.StopRequested.rawVal){
                viewHolder.txtStatus?.setTextColor(activity.resources.getColor(R.color.colorCloneSystemsScanStoppedStatus))
            }else {
                viewHolder.txtStatus?.setTextColor(activity.resources.getColor(R.color.colorCloneSystemsScanDefaultStatus))
            }

            // An empty next_time hides both value and label with INVISIBLE, which keeps their
            // space so the row layout does not shift between scans.
            if(itm.target?.next_time!!.isEmpty()){
                viewHolder.txtNextScan?.visibility = View.INVISIBLE
                viewHolder.txtNextScanLabel?.visibility = View.INVISIBLE
                viewHolder.txtNextScan?.text = ""
            }else {
                val iso8601Format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")

                val date1 = iso8601Format1.parse(itm.target!!.next_time)
                val nextScanDate = SimpleDateFormat("EEEE dd MMMM yyyy HH:mm:ss").format(date1)
                viewHolder.txtNextScan?.text = nextScanDate

                viewHolder.txtNextScan?.visibility = View.VISIBLE
                viewHolder.txtNextScanLabel?.visibility = View.VISIBLE
            }

            // The branches are checked in order and the first match wins. For example, Stopped
            // shows an enabled Resume, StopRequested shows a disabled Stop, and an empty status
            // shows a disabled Scheduled button. Any status not listed gets an enabled Start.
            if (itm.status == Constants.ScanStatus.Requested.rawVal || itm.status == Constants.ScanStatus.Running.rawVal) {
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Stop.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanStopButton))
                viewHolder.btnStartScan?.isEnabled = true
                btnText = Constants.ScanButtonText.Stop.rawValue
            } else if (itm.status == Constants.ScanStatus.StopRequested.rawVal || itm.status == Constants.ScanStatus.StopWaiting.rawVal) {
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Stop.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanStopButton))
                viewHolder.btnStartScan?.isEnabled = false
                btnText = Constants.ScanButtonText.Stop.rawValue
            }else if(itm.status==Constants.ScanStatus.DeleteRequested.rawVal){
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Start.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanStartButton))
                viewHolder.btnStartScan?.isEnabled = false
                btnText = Constants.ScanButtonText.Start.rawValue
            }else if(itm.status==Constants.ScanStatus.Stopped.rawVal) {
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Resume.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanStartButton))
                viewHolder.btnStartScan?.isEnabled = true
                btnText = Constants.ScanButtonText.Resume.rawValue
            }else if(itm.status.isEmpty()){
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Scheduled.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanScheduledButton))
                viewHolder.btnStartScan?.isEnabled = false
                btnText = Constants.ScanButtonText.Scheduled.rawValue
            }else {
                viewHolder.btnStartScan?.setText(Constants.ScanButtonText.Start.rawValue)
                viewHolder.btnStartScan?.setBackgroundColor(activity.resources.getColor(R.color.colorCloneSystemsScanStartButton))
                viewHolder.btnStartScan?.isEnabled = true
                btnText = Constants.ScanButtonText.Start.rawValue
            }

            // btnText is captured at bind time, so a click reports the label shown then. The
            // listener is replaced on each bind so a recycled button never fires for an earlier
            // scan.
            viewHolder.btnStartScan?.setOnClickListener({
                clickListener(itm, btnText)
            })

            viewHolder.btnEditScan?.setOnClickListener(){
                clickListener(itm, "editScan")
            }

            if(itm.last_report!!.scan_end.isEmpty() || itm.last_report!!.scan_end=="null"){
                viewHolder.txtLastScan?.text = ""
            }
        }
    }

    /**
     * Looks up each child view once, when the row is inflated, so binding does not search the view
     * tree again. A field stays null when the row or that id is missing, which is why binding uses
     * safe calls.
     */
    class ViewHolder(row: View?) : RecyclerView.ViewHolder(row) {
        var txtName : TextView? = null
        var txtProgress : TextView? = null
        var txtStatus : TextView? = null
        var txtTargetName: TextView? = null
        var txtLastScan: TextView? = null
        var txtNextScan: TextView? = null
        var txtNextScanLabel: TextView? = null

        var btnStartScan : Button? = null
        var btnEditScan : ImageView? = null


        init {
            this.txtName = row?.findViewById(R.id.scan_item_name)
            this.txtProgress = row?.findViewById(R.id.scan_item_progress)
            this.txtStatus = row?.findViewById(R.id.scan_item_status)
            this.txtTargetName = row?.findViewById(R.id.scan_item_target_name)
            this.txtLastScan = row?.findViewById(R.id.scan_item_last_scan)
            this.txtNextScan = row?.findViewById(R.id.scan_item_next_scan)
            this.txtNextScanLabel = row?.findViewById(R.id.scan_item_next_scan_txt)

            this.btnStartScan = row?.findViewById(R.id.scan_item_start_scan)
            this.btnEditScan = row?.findViewById(R.id.scan_edit_scan)
        }
    }
}
