package com.torterel.pci

import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.LoginActivity
import com.torterel.pci.Utills.PreferenceHelper
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalStub

/**
 * The start (README): runs the portal stand-in and the app's launcher under Robolectric, signs in
 * with the demo account and prints what the home screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val portal = PortalStub.start(0)
        try {
            val login = startLauncher() as LoginActivity
            // The feeds' vendor address is not reachable here: the stand-in serves them too.
            PreferenceHelper().setStringPreference(login, "SECURITY_FEED_URL", portal.url)
            login.login_url.setText(portal.url)
            login.login_username.setText(PortalStub.USERNAME)
            login.login_password.setText(PortalStub.PASSWORD)
            println("Signing in to ${portal.url} as ${PortalStub.USERNAME}")
            login.login_sign_in.performClick()
            waitUntil("the home screen") { shadowOf(login).peekNextStartedActivity() != null }
            val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            waitUntil("the chart") { home.home_chart.pieChartData.values.isNotEmpty() }
            waitUntil("the alerts") { home.findViewById<android.support.v7.widget.RecyclerView>(R.id.fragment_alerts_list)?.adapter != null }
            println("Home screen:")
            shownTexts(home.window.decorView).forEach { println("  $it") }
            println("  Chart: " + home.home_chart.pieChartData.values.joinToString { it.value.toInt().toString() })
        } finally {
            portal.stop()
        }
    }
}
