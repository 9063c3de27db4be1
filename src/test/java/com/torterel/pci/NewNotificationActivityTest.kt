package com.torterel.pci

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.torterel.pci.Activities.NewNotificationActivity
import com.torterel.pci.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class NewNotificationActivityTest {
    private lateinit var portal: PortalStub

    @Before
    fun start() {
        portal = PortalStub.start(0)
        signIn(portal)
    }

    @After
    fun stop() = portal.stop()

    @Test
    fun opensWithItsViews() {
        val activity = Robolectric.buildActivity(NewNotificationActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.new_notification_name))
        assertEquals(7, activity.findViewById<Spinner>(R.id.new_notification_status).adapter.count)
        assertEquals("Add", activity.findViewById<Button>(R.id.new_target_add).text.toString())
    }
}
