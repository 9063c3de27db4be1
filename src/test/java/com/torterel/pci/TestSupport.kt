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
