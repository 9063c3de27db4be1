/*
 * Shows a list of reports as RecyclerView rows. Each row has a name, a date, a scan profile, an
 * owner, a vulnerability count, a pass/fail compliance mark and a detail section with generate and
 * download buttons for four report types. onCreateViewHolder inflates a row and ViewHolder looks
 * up its views once, while onBindViewHolder fills them on every bind and sets new listeners. The
 * adapter-level expandedPosition is the only state shared between rows. The header tap changes
 * expandedPosition and calls notifyItemChanged, which re-runs onBindViewHolder to show or hide the
 * detail section. Button taps go to clickListener with the report and a key string.
 */
package com.torterel.pci.Adapters

import android.app.Activity
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.torterel.pci.Models.File
import com.torterel.pci.Models.ReportFull
import com.torterel.pci.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * items supplies both the row count and the bound data, activity is used only to load drawables,
 * and clickListener receives the tapped row's report plus the key string set for each button in
 * onBindViewHolder.
 */
class ReportsAdapter(
        private val items: ArrayList<ReportFull>,
        var activity: Activity,
        private val clickListener: (ReportFull, String) -> Unit
) : RecyclerView.Adapter<ReportsAdapter.ViewHolder>() {

    /**
     * -1 means no row is expanded, and any other value is the position of the single expanded row.
     * It lives on the adapter rather than the holder, so it outlasts view recycling.
     */
    private var expandedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; attaching here too
        // would give the view two parents.
        val inflatedView = LayoutInflater.from(parent?.context).inflate(R.layout.report_item_layout, parent, false)
        // The viewType argument is not used, so every row uses the same layout whatever
        // getItemViewType returns.
        return ReportsAdapter.ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every child view is looked up once, when the holder is created. A field stays null if row is
     * null or the layout lacks that id, which is why onBindViewHolder reaches them through ?.
     * calls.
     */
    class ViewHolder(row: View?) : RecyclerView.ViewHolder(row) {

        var txtName: TextView? = null
        var txtDate: TextView? = null
        var txtQuarter: TextView? = null
        var txtScanName: TextView? = null
        var txtVulnerabilities: TextView? = null
        var txtCompliance: TextView? = null
        var txtOwner: TextView? = null
        var complianceImage: ImageView? = null
        var generateReport: LinearLayout? = null
        var reportDetailSection: LinearLayout? = null
        var detailArrow: ImageView? = null
        var attestationGenerateBtn: Button? = null
        var attestationDownloadBtn: Button? = null
        var executiveGenerateBtn: Button? = null
        var executiveDownloadBtn: Button? = null
        var detailedGenerateBtn: Button? = null
        var detailedDownloadBtn: Button? = null
        var remediationGenerateBtn: Button? = null
        var remediationDownloadBtn: Button? = null


        init {
            txtName = row?.findViewById(R.id.report_item_name)
            txtDate = row?.findViewById(R.id.report_item_date)
            txtQuarter = row?.findViewById(R.id.report_item_quarter)
            txtScanName = row?.findViewById(R.id.report_item_scan_name)
            txtVulnerabilities = row?.findViewById(R.id.report_item_vulnerabilities)
            txtCompliance = row?.findViewById(R.id.report_item_compliance)
            txtOwner = row?.findViewById(R.id.report_item_owner)
            complianceImage = row?.findViewById(R.id.report_item_compliance_image)
            generateReport = row?.findViewById(R.id.report_item_generate_reports)
            reportDetailSection = row?.findViewById(R.id.report_item_details_section)
            detailArrow = row?.findViewById(R.id.report_item_generate_reports_img)
            attestationGenerateBtn = row?.findViewById(R.id.report_item_attestation_generate)
            attestationDownloadBtn = row?.findViewById(R.id.report_item_attestation_download)
            executiveGenerateBtn = row?.findViewById(R.id.report_item_executive_generate)
            executiveDownloadBtn = row?.findViewById(R.id.report_item_executive_download)
            detailedGenerateBtn = row?.findViewById(R.id.report_item_detailed_generate)
            detailedDownloadBtn = row?.findViewById(R.id.report_item_detailed_download)
            remediationGenerateBtn = row?.findViewById(R.id.report_item_remediation_generate)
            remediationDownloadBtn = row?.findViewById(R.id.report_item_remediation_download)

        }
    }


    override fun onBindViewHolder(viewHolder: ViewHolder?, position: Int) {
        // A position equal to the list size binds nothing and leaves the holder as it was.
        if (position == items.size)
            return
        val item = items[position]
        // A new flag is made on each bind and captured by the header click lambda, so it carries
        // across taps on the same row until the row is bound again.
        var reverse = false

        // task and its scan_profile are forced non-null, so a report without either throws a
        // NullPointerException during binding.
        viewHolder!!.txtName?.setText(item.task!!.name)
        viewHolder.txtDate?.setText(stringToDate(item.creation_time))
        // The quarter text is cleared on every bind, so a recycled row never shows old text there.
        viewHolder.txtQuarter?.setText("")
        viewHolder.txtScanName?.setText(item.task!!.scan_profile!!.name)
        viewHolder.txtOwner?.setText(item.owner)
        viewHolder.txtVulnerabilities?.setText(item.vulns)

        // A report fails compliance when it has a non-zero high/medium score
        if (item.results != null) {
            // Only a non-empty value other than the exact text "0.0" fails. For example, "2.5"
            // gives Fail, while null, "" or "0.0" give Pass. The text "0" also gives Fail, because
            // the check compares strings and does not compare numbers.
            if (!item.results!!.high_and_medium.isNullOrEmpty() && item.results!!.high_and_medium != "0.0") {
                viewHolder.txtCompliance?.setText("Fail")
                viewHolder.txtCompliance?.setTextColor(Color.parseColor("#E04B33"))
                viewHolder.complianceImage?.setImageResource(R.drawable.fail)
            } else {
                viewHolder.txtCompliance?.setText("Pass")
                viewHolder.txtCompliance?.setTextColor(Color.parseColor("#00B050"))
                viewHolder.complianceImage?.setImageResource(R.drawable.pass)
            }
        } else {
            // Both the text and the image are cleared, because a recycled holder may still show
            // the previous row's Pass or Fail.
            viewHolder.txtCompliance?.setText("")
            viewHolder.complianceImage?.setImageDrawable(null)
        }

        // The lambda captures the position of this bind and compares it with expandedPosition when
        // tapped.
        viewHolder.generateReport?.setOnClickListener {
            // A tap on the expanded row collapses it. Otherwise the row that was expanded before is
            // refreshed, so its detail section collapses once expandedPosition moves to this row.
            // Only one row is expanded at a time.
            if (expandedPosition == position) {
                reverse = true
                // rotation() animates to an absolute angle of 180 degrees, not a relative turn, so
                // repeating it on an already rotated arrow leaves it where it is.
                viewHolder.detailArrow!!.animate().rotation(180F).start()
                expandedPosition = -1
                // Rebinding this row sees expandedPosition as -1 and hides its detail section.
                notifyItemChanged(position)
                return@setOnClickListener
            } else if (expandedPosition >= 0) {
                reverse = true
                viewHolder.detailArrow!!.animate().rotation(180F).start()
                notifyItemChanged(expandedPosition)
            }

            if (!reverse) {
                viewHolder.detailArrow!!.animate().rotation(180F).start()
                reverse = true
            }
            // Example: with row 2 expanded, a tap on row 5 refreshes row 2, sets expandedPosition
            // to 5 and refreshes row 5, so row 2 collapses and row 5 opens.
            expandedPosition = viewHolder.getPosition()
            notifyItemChanged(expandedPosition)
        }


        // Visibility is set on every bind, in both directions, so a recycled holder never keeps
        // another row's expanded state.
        if (position == expandedPosition) {
            viewHolder.reportDetailSection?.setVisibility(View.VISIBLE)
        } else {
            viewHolder.reportDetailSection?.setVisibility(View.GONE)
        }


                // setBounds is needed because setCompoundDrawables draws each drawable at its
                // current bounds, and those start out empty. Fresh drawables are loaded on each
                // bind.
                val download = activity.resources.getDrawable(R.drawable.download_report_itm)
                download.setBounds(0, 0, download.intrinsicWidth, download.intrinsicHeight)

                val inactiveDownload = activity.resources.getDrawable(R.drawable.no_download_report_itm)
                inactiveDownload.setBounds(0, 0, inactiveDownload.intrinsicWidth, inactiveDownload.intrinsicHeight)

                val generate = activity.resources.getDrawable(R.drawable.generate_report_itm)
                generate.setBounds(0, 0, generate.intrinsicWidth, generate.intrinsicHeight)

                val regenerate = activity.resources.getDrawable(R.drawable.regenerate_report_item)
                regenerate.setBounds(0, 0, regenerate.intrinsicWidth, regenerate.intrinsicHeight)

                // Types other than the four listed are ignored. When several files share a type,
                // the last one in the list decides how that pair of buttons looks; a type with no
                // file shows as not generated.
                for (type in listOf("attestation", "detailed", "executive", "remediation")) {
                    val file: File? = item.files?.lastOrNull { it.type == type }
                    // Each branch handles one Generate/Download pair in the same way. A latest
                    // file of that type with status "done" enables Download with white text and
                    // turns Generate into Regenerate. Any other status, or no file, disables
                    // Download with grey text and shows Generate.
                    when (type) {
                        "attestation" -> {
                            // Both branches set the enabled state, icons, label and text colour,
                            // so nothing from a previous row carries over on recycled holders.
                            if (file?.status == "done") {
                                viewHolder.attestationDownloadBtn?.setEnabled(true)
                                viewHolder.attestationDownloadBtn?.setCompoundDrawables(download, null, null, null)
                                viewHolder.attestationGenerateBtn?.setCompoundDrawables(regenerate, null, null, null)
                                viewHolder.attestationGenerateBtn?.setText("Regenerate")
                                viewHolder.attestationDownloadBtn?.setTextColor(Color.parseColor("#ffffff"))
                            } else {
                                viewHolder.attestationDownloadBtn?.setEnabled(false)
                                viewHolder.attestationDownloadBtn?.setCompoundDrawables(inactiveDownload, null, null, null)
                                viewHolder.attestationGenerateBtn?.setCompoundDrawables(generate, null, null, null)
                                viewHolder.attestationGenerateBtn?.setText("  Generate")
                                viewHolder.attestationDownloadBtn?.setTextColor(Color.parseColor("#919191"))
                            }
                        }

                        "detailed" -> {
                            if (file?.status == "done") {
                                viewHolder.detailedDownloadBtn?.setEnabled(true)
                                viewHolder.detailedDownloadBtn?.setCompoundDrawables(download, null, null, null)
                                viewHolder.detailedGenerateBtn?.setCompoundDrawables(regenerate, null, null, null)
                                viewHolder.detailedGenerateBtn?.setText("Regenerate")
                                viewHolder.detailedDownloadBtn?.setTextColor(Color.parseColor("#ffffff"))
                            } else {
                                viewHolder.detailedDownloadBtn?.setEnabled(false)
                                viewHolder.detailedDownloadBtn?.setCompoundDrawables(inactiveDownload, null, null, null)
                                viewHolder.detailedGenerateBtn?.setCompoundDrawables(generate, null, null, null)
                                viewHolder.detailedGenerateBtn?.setText("  Generate")
                                viewHolder.detailedDownloadBtn?.setTextColor(Color.parseColor("#919191"))
                            }
                        }

                        "executive" -> {
                            if (file?.status == "done") {
                                viewHolder.executiveDownloadBtn?.setEnabled(true)
                                viewHolder.executiveDownloadBtn?.setCompoundDrawables(download, null, null, null)
                                viewHolder.executiveGenerateBtn?.setCompoundDrawables(regenerate, null, null, null)
                                viewHolder.executiveGenerateBtn?.setText("Regenerate")
                                viewHolder.executiveDownloadBtn?.setTextColor(Color.parseColor("#ffffff"))
                            } else {
                                viewHolder.executiveDownloadBtn?.setEnabled(false)
                                viewHolder.executiveDownloadBtn?.setCompoundDrawables(inactiveDownload, null, null, null)
                                viewHolder.executiveGenerateBtn?.setCompoundDrawables(generate, null, null, null)
                                viewHolder.executiveGenerateBtn?.setText("  Generate")
                                viewHolder.executiveDownloadBtn?.setTextColor(Color.parseColor("#919191"))
                            }
                        }

                        "remediation" -> {
                            if (file?.status == "done") {
                                viewHolder.remediationDownloadBtn?.setEnabled(true)
                                viewHolder.remediationDownloadBtn?.setCompoundDrawables(download, null, null, null)
                                viewHolder.remediationGenerateBtn?.setCompoundDrawables(regenerate, null, null, null)
                                viewHolder.remediationGenerateBtn?.setText("Regenerate")
                                viewHolder.remediationDownloadBtn?.setTextColor(Color.parseColor("#ffffff"))
                            } else {
                                viewHolder.remediationDownloadBtn?.setEnabled(false)
                                viewHolder.remediationDownloadBtn?.setCompoundDrawables(inactiveDownload, null, null, null)
                                viewHolder.remediationGenerateBtn?.setCompoundDrawables(generate, null, null, null)
                                viewHolder.remediationGenerateBtn?.setText("  Generate")
                                viewHolder.remediationDownloadBtn?.setTextColor(Color.parseColor("#919191"))
                            }
                        }
                    }
                }

            // Listeners are set again on every bind so they capture this bind's item. The key
            // strings are the only thing that tells the caller which button was tapped.
            viewHolder.attestationGenerateBtn?.setOnClickListener { clickListener.invoke(item, "attestationGenerate") }
            // A disabled Download button does not fire its listener, so this runs only once the
            // attestation file is done.
            viewHolder.attestationDownloadBtn?.setOnClickListener { clickListener.invoke(item, "attestationDownloadBtn") }
            viewHolder.executiveGenerateBtn?.setOnClickListener { 
                clickListener.invoke(item, "executiveGenerateBtn") }
            viewHolder.executiveDownloadBtn?.setOnClickListener { clickListener.invoke(item, "executiveDownloadBtn") }
            viewHolder.detailedGenerateBtn?.setOnClickListener { clickListener.invoke(item, "detailedGenerateBtn") }
            viewHolder.detailedDownloadBtn?.setOnClickListener { clickListener.invoke(item, "detailedDownloadBtn") }
            viewHolder.remediationGenerateBtn?.setOnClickListener { clickListener.invoke(item, "remediationGenerateBtn") }
            viewHolder.remediationDownloadBtn?.setOnClickListener { clickListener.invoke(item, "remediationDownloadBtn") }

    }

    /**
     * Returns 0 for a null entry and 1 otherwise. onCreateViewHolder ignores the value, so both
     * cases get the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position] == null) {
            return 0
        } else
            return 1
    }

    /**
     * Converts a timestamp with milliseconds, such as the form yyyy-MM-dd'T'HH:mm:ss.SSS, into
     * yyyy-MM-dd HH:mm. It drops seconds and milliseconds without rounding. Both formatters use
     * the device's default time zone, so the clock time is not shifted.
     */
    private fun stringToDate(dateStr: String): String {
        try {
            val inputFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            // parse reads from the start of the text and ignores anything after the milliseconds.
            // Text without milliseconds, or in another layout, throws ParseException.
            val date = inputFormatter.parse(dateStr)
            val outputTF = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            return outputTF.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Unparseable input leaves the date field empty rather than failing the bind.
        return ""
    }


}
