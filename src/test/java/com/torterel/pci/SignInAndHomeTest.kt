/*
 * Covers sign-in through LoginActivity and the home screen against a fresh PortalStub for each
 * test, stopped afterwards. Sign-in outcomes are checked through the stored USER_SELECTED_URL and
 * SESSION_VALUE preferences, the portal's sessions, toasts and the next started activity. The home
 * tests first call signIn to store a session, then build HomeActivity and drive its quarter
 * buttons, pie chart and targets link.
 */
package com.torterel.pci

import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.LoginActivity
import com.torterel.pci.Activities.TargetsActivity
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_targets.*
import kotlinx.android.synthetic.main.target_item_layout.view.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class SignInAndHomeTest {
    /**
     * A new portal for each test keeps one test's sessions and targets out of the next.
     */
    private lateinit var portal: PortalStub
    private val myApp = MyApp()

    @Before
    fun start() {
        portal = PortalStub.start(0)
    }

    @After
    fun stop() = portal.stop()

    /**
     * This returns right after the click, so callers wait for the outcome themselves.
     */
    private fun signInThroughScreen(password: String): LoginActivity {
        val login = startLauncher() as LoginActivity
        // The URL is typed with a trailing slash, but it is expected back without one in the
        // stored preference.
        login.login_url.setText(portal.url + "/")
        login.login_username.setText(PortalStub.USERNAME)
        login.login_password.setText(password)
        login.login_sign_in.performClick()
        return login
    }

    @Test
    fun theDemoAccountReachesTheHomeScreenWithBothPreferencesStored() {
        val login = signInThroughScreen(PortalStub.PASSWORD)
        // Sign-in finishes asynchronously, so the test waits for an activity to be started.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        val context = RuntimeEnvironment.getApplication()
        assertEquals(portal.url, PreferenceHelper().getStringPreference(context, "USER_SELECTED_URL"))
        // The stored session must be one that the portal issued.
        assertTrue(PreferenceHelper().getStringPreference(context, "SESSION_VALUE") in portal.sessions)
    }

    @Test
    fun aWrongPasswordStaysOnSignInWithThePortalsMessage() {
        val login = signInThroughScreen("wrong")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun anEmptyFieldIsMarkedAndNothingIsSent() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.login_url.setText(portal.url)
        login.login_username.setText(PortalStub.USERNAME)
        login.login_sign_in.performClick()
        assertNotNull(login.login_password.error)
        login.login_password.setText(PortalStub.PASSWORD)
        // The second pass fills in the password but gives a malformed URL, so this time the URL
        // field is marked.
        login.login_url.setText("not an address")
        login.login_sign_in.performClick()
        assertNotNull(login.login_url.error)
        // The pause gives any request that had been sent time to create a session before the
        // check.
        Thread.sleep(200)
        assertTrue(portal.sessions.isEmpty())
    }

    @Test
    fun theQuarterButtonsMoveBackAndRefuseTheFuture() {
        signIn(portal)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val current = myApp.calculateCurrentQuarterAndYear()
        assertEquals(current, home.home_quarter.text.toString())
        // Next from the current quarter is refused with a toast, and the label stays the same.
        home.home_next_quarter.performClick()
        assertEquals(current, home.home_quarter.text.toString())
        assertEquals("${myApp.nextQrtr(current)} has not started yet.", ShadowToast.getTextOfLatestToast())
        home.home_prev_quarter.performClick()
        assertEquals(myApp.prevQrtr(current), home.home_quarter.text.toString())
        // After one step back, next returns to the current quarter, which is allowed.
        home.home_next_quarter.performClick()
        assertEquals(current, home.home_quarter.text.toString())
    }

    @Test
    fun aTapOnAPieSliceToastsItsRiskAndCount() {
        signIn(portal)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { home.home_chart.pieChartData.values.isNotEmpty() }
        // High means severity 7.0 and up, and medium means 4.0 up to but not including 7.0. Only
        // these two slices are expected.
        val high = portal.results.values.count { it.severity >= 7.0 }
        val medium = portal.results.values.count { it.severity >= 4.0 && it.severity < 7.0 }
        val slices = home.home_chart.pieChartData.values
        assertEquals(listOf(high, medium), slices.map { it.value.toInt() })
        // The listener is called directly, as a touch on the slice would call it.
        home.home_chart.onValueTouchListener.onValueSelected(0, slices[0])
        assertEquals("High Risk: $high", ShadowToast.getTextOfLatestToast())
        home.home_chart.onValueTouchListener.onValueSelected(1, slices[1])
        assertEquals("Medium Risk: $medium", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLapsedSessionSendsTheHomeScreenBackToSignIn() {
        val session = signIn(portal)
        // The session is ended through the API before the home screen opens, so its first load
        // sees the session rejected.
        RestAPI(portal.url).logoutUser("key", session).blockingFirst()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theTargetsScreenListsATargetCreatedInThePortal() {
        val session = signIn(portal)
        // The target is created through the API, not the UI, so the targets list must fetch it
        // from the portal.
        RestAPI(portal.url).saveNewTarget("Kiosk", "till", "192.0.2.99", session, "key").blockingFirst()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val targets = clickToOpen(home, home.home_targets, TargetsActivity::class.java)
        // The adapter is null until the first load, hence the fallback to zero.
        waitUntil { (targets.targets_list.adapter?.itemCount ?: 0) == portal.targets.size }
        val row = boundRows(targets.targets_list).first { it.target_item_name.text == "Kiosk" }
        assertEquals("192.0.2.99", row.target_item_hostnames.text.toString())
        assertEquals("till", row.target_item_comment.text.toString())
        row.targets_edit_target.performClick()
        val edit = shadowOf(targets).nextStartedActivity
        // The edit screen receives the whole Target as a Parcelable extra under
        // TARGET_ID_FOR_EDIT.
        assertEquals("Kiosk", edit.getParcelableExtra<com.torterel.pci.Models.Target>("TARGET_ID_FOR_EDIT")!!.name)
    }
}
