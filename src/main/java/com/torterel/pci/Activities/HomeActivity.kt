/*
 * Shows the dashboard for a chosen quarter and routes to the other screens. onCreate reads the
 * portal address and session value that LoginActivity stored, sets the label to the current
 * quarter, wires the buttons and then asks the portal for dashboard counts, which fillChart turns
 * into pie slices. selectedQuarterAndYear is the state shared by the arrows, the label and
 * openForQuarter, so the scans and vulnerabilities screens open for whichever quarter is shown. A
 * 401 or 403 answer sends the user back to sign-in.
 */
package com.torterel.pci.Activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.CustomClasses.ValueTouchListener
import com.torterel.pci.Fragments.AlertsFragment
import com.torterel.pci.Fragments.MySettingsFragment
import com.torterel.pci.Fragments.ReportsFragment
import com.torterel.pci.Models.Count
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_home.*

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue

/**
 * The screen after sign-in: the selected quarter, the risk chart, the ways to the other screens
 * and a container for the alerts, reports and settings fragments.
 */
class HomeActivity : AppCompatActivity() {
    /**
     * Supplies the quarter arithmetic; every quarter string on this screen comes from it and is
     * passed back to it unchanged.
     */
    private var myApp = MyApp()
    private var url = ""
    private var session_value = ""
    private var selectedQuarterAndYear = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Both reads need LoginActivity to have stored the values first; an unset key returns null
        // and the !! throws.
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        showQuarter(myApp.calculateCurrentQuarterAndYear())

        // Going back has no lower bound; only the forward arrow is checked.
        home_prev_quarter.setOnClickListener { showQuarter(myApp.prevQrtr(selectedQuarterAndYear)) }
        home_next_quarter.setOnClickListener {
            val next = myApp.nextQrtr(selectedQuarterAndYear)
            // A quarter in the future is refused with a toast, and the label keeps the current
            // selection.
            if (myApp.isQuarterValidAndInTheFuture(next)) {
                Toast.makeText(this, "$next has not started yet.", Toast.LENGTH_SHORT).show()
            } else {
                showQuarter(next)
            }
        }
        home_scans.setOnClickListener { openForQuarter(Intent(this, ScansActivity::class.java)) }
        home_vulnerabilities.setOnClickListener { openForQuarter(Intent(this, VulnerabilitiesActivity::class.java)) }
        home_targets.setOnClickListener { startActivity(Intent(this, TargetsActivity::class.java)) }
        home_alerts.setOnClickListener { showFragment(AlertsFragment.newInstance()) }
        home_reports.setOnClickListener { showFragment(ReportsFragment.newInstance()) }
        home_settings.setOnClickListener { showFragment(MySettingsFragment.newInstance()) }
        // On re-creation the fragment manager restores the fragment that was showing, so the
        // default is added only on a first start.
        if (savedInstanceState == null) {
            showFragment(AlertsFragment.newInstance())
        }
        getDashboard()
    }

    private fun showQuarter(quarterAndYear: String) {
        selectedQuarterAndYear = quarterAndYear
        home_quarter.text = quarterAndYear
    }

    private fun openForQuarter(intent: Intent) {
        intent.putExtra("SELECTED_QUARTER_AND_YEAR", selectedQuarterAndYear)
        // Both extras come from the same selectedQuarterAndYear, so the quarter and its date range
        // match the label.
        intent.putExtra("SELECTED_DATE_RANGE", myApp.quarterDateRange(selectedQuarterAndYear))
        startActivity(intent)
    }

    private fun showFragment(fragment: Fragment) {
        // replace rather than add keeps a single fragment in the container at a time; commit only
        // schedules the change for the main thread.
        supportFragmentManager.beginTransaction().replace(R.id.home_fragment_container, fragment).commit()
    }

    private fun getDashboard() {
        FirebaseAnalytics.getInstance(this).logEvent("get_dashboard", null)
        RestAPI(url).getVrmsDashboardAssets(session_value, "YOUR_API_KEY")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    // Only "200" fills the chart. An expired or refused session goes to sign-in,
                    // and finish drops this screen from the back stack. Any other status shows the
                    // portal's status_text.
                    when (result.status) {
                        "200" -> fillChart(result.count)
                        "401", "403" -> {
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                        else -> Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    error.printStackTrace()
                })
    }

    /**
     * The high slice comes first and only when there are high ones, which is the order that
     * ValueTouchListener reads the arcs in.
     */
    private fun fillChart(count: Count) {
        // Example: 0 high and 4 medium gives one medium slice; 3 high and 4 medium gives a high
        // slice, then a medium one. The listener still receives all three counts, low included.
        val slices = ArrayList<SliceValue>()
        if (count.total_high > 0) {
            slices.add(SliceValue(count.total_high.toFloat(), Color.parseColor("#E04B33")))
        }
        slices.add(SliceValue(count.total_medium.toFloat(), Color.parseColor("#F0993B")))
        home_chart.pieChartData = PieChartData(slices)
        home_chart.onValueTouchListener = ValueTouchListener(this, count.total_high.toFloat(), count.total_medium.toFloat(), count.total_low.toFloat())
    }
}
