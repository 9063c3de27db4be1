package com.torterel.pci

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Utills.PreferenceHelper
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalStub

/** Idles the main looper, where the app's Rx results arrive, until the condition holds. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Signs in to the stand-in through RestAPI and stores the two preferences the screens read. */
fun signIn(portal: PortalStub): String {
    val session = RestAPI(portal.url).validateUserCredentials(PortalStub.USERNAME, PortalStub.PASSWORD, "key").blockingFirst().session_value
    val context = RuntimeEnvironment.getApplication()
    PreferenceHelper().setStringPreference(context, "USER_SELECTED_URL", portal.url)
    PreferenceHelper().setStringPreference(context, "SESSION_VALUE", session)
    PreferenceHelper().setStringPreference(context, "SECURITY_FEED_URL", portal.url)
    return session
}

/** Clicks a view and returns the screen that the click started, built and resumed. */
fun <T : Activity> clickToOpen(from: Activity, view: View, type: Class<T>): T {
    view.performClick()
    val intent: Intent? = shadowOf(from).nextStartedActivity
    assertNotNull("nothing was started", intent)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The texts of every shown TextView (buttons included) under a view, in layout order. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Binds the row at a position through the list's own adapter, whether or not it is on screen. */
fun boundRow(list: android.support.v7.widget.RecyclerView, position: Int): View {
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/** The bound rows of a list. */
fun boundRows(list: android.support.v7.widget.RecyclerView): List<View> = (0 until list.adapter.itemCount).map { boundRow(list, it) }

/** What a pull on the list does: the layout's own refresh listener runs. */
fun pullToRefresh(layout: android.support.v4.widget.SwipeRefreshLayout) {
    val field = android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    field.isAccessible = true
    (field.get(layout) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Presses a button of the dialog on screen (the confirmations use the support AlertDialog). */
fun pressDialogButton(which: Int) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
    dialog.getButton(which).performClick()
}

/** Starts a fresh portal stand-in for each test and signs in to it. */
abstract class SignedInTest {
    lateinit var portal: PortalStub
    lateinit var session: String

    @org.junit.Before
    fun startPortal() {
        portal = PortalStub.start(0)
        session = signIn(portal)
    }

    @org.junit.After
    fun stopPortal() = portal.stop()
}

/** The screen the manifest names as the launcher, started as Android starts it. */
fun startLauncher(): android.app.Activity {
    val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.torterel.pci")!!
    return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out android.app.Activity>, launch).setup().get()
}
