package com.torterel.pci

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.torterel.pci.Activities.NewNotificationActivity
import com.torterel.pci.Activities.NewScanActivity
import com.torterel.pci.Activities.NewScheduleActivity
import com.torterel.pci.Activities.NewTargetActivity
import com.torterel.pci.Activities.TargetsActivity
import com.torterel.pci.Models.Static.getStaticData
import kotlinx.android.synthetic.main.activity_new_scan.*
import kotlinx.android.synthetic.main.activity_new_target.*
import kotlinx.android.synthetic.main.activity_targets.*
import kotlinx.android.synthetic.main.target_item_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TargetsSchedulesNotificationsTest : SignedInTest() {


    private fun openTargets(): TargetsActivity {
        val targets = Robolectric.buildActivity(TargetsActivity::class.java).setup().get()
        waitUntil("the targets") { targets.targets_list.adapter?.itemCount == portal.targets.size }
        return targets
    }

    /**
     * Binds every row through the adapter, picks the one whose name matches and clicks its edit
     * button; single fails the test if no row, or more than one row, carries that name.
     */
    private fun editTarget(targets: TargetsActivity, name: String): NewTargetActivity =
            clickToOpen(targets, boundRows(targets.targets_list).single { it.target_item_name.text == name }.targets_edit_target,
                    NewTargetActivity::class.java)

    /**
     * Schedules and notifications are reached from the new scan screen, so that screen is built
     * first and the chosen button then opens the form.
     */
    private fun <T : android.app.Activity> fromNewScan(type: Class<T>, button: (NewScanActivity) -> View): T {
        val newScan = Robolectric.buildActivity(NewScanActivity::class.java).setup().get()
        return clickToOpen(newScan, button(newScan), type)
    }

    @Test
    fun aNewTargetIsCreatedInThePortal() {
        val targets = openTargets()
        val screen = clickToOpen(targets, targets.targets_add, NewTargetActivity::class.java)
        // The policy text is compared with the app's string resource, read through getString at
        // the end of the class.
        assertEquals(getString(R.string.new_target_policy_text), screen.new_target_policy.text.toString())
        screen.new_target_name.setText("Kiosk")
        screen.new_target_hosts.setText("192.0.2.99, 192.0.2.100")
        screen.new_target_comment.setText("tills")
        // Clicking the policy view checks it; without this click the save stops at the
        // must-be-accepted error.
        screen.new_target_policy.performClick()
        screen.new_target_create_target_btn.performClick()
        waitUntil("the save") { screen.isFinishing }
        val saved = portal.targets.values.single { it.name == "Kiosk" }
        // The hosts are stored exactly as typed, the comma list included.
        assertEquals(listOf("192.0.2.99, 192.0.2.100", "tills"), listOf(saved.hosts, saved.comment))
        assertEquals("Target has been successfully saved.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyFieldOrTheUncheckedPolicyIsMarkedAndNothingIsSent() {
        val targets = openTargets()
        val screen = clickToOpen(targets, targets.targets_add, NewTargetActivity::class.java)
        // Each click stops at the first failing field, in the order name, hosts, policy, so the
        // fields are filled one at a time to reach each following error.
        screen.new_target_create_target_btn.performClick()
        assertEquals("can't be blank", screen.new_target_name.error.toString())
        screen.new_target_name.setText("Kiosk")
        screen.new_target_create_target_btn.performClick()
        assertEquals("can't be blank", screen.new_target_hosts.error.toString())
        screen.new_target_hosts.setText("192.0.2.99")
        screen.new_target_create_target_btn.performClick()
        assertEquals("must be accepted", screen.new_target_policy.error.toString())
        Thread.sleep(200)
        assertFalse(portal.targets.values.any { it.name == "Kiosk" })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun hostsPastTheIpLimitAreRefused() {
        val targets = openTargets()
        val screen = clickToOpen(targets, targets.targets_add, NewTargetActivity::class.java)
        screen.new_target_name.setText("Whole office")
        // A /16 range covers 65,536 addresses; the toast asserted below shows that the save is
        // refused as past the IP limit.
        screen.new_target_hosts.setText("10.0.0.0/16")
        screen.new_target_policy.performClick()
        screen.new_target_create_target_btn.performClick()
        waitUntil { screen.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have reached your IP Address limit."))
        assertFalse(portal.targets.values.any { it.name == "Whole office" })
    }

    @Test
    fun aFailedSaveKeepsTheFormOpenStopsItsProgressAndSaysWhy() {
        val targets = openTargets()
        val newTarget = clickToOpen(targets, targets.targets_add, NewTargetActivity::class.java)
        newTarget.new_target_name.setText("Kiosk")
        newTarget.new_target_hosts.setText("192.0.2.99")
        newTarget.new_target_policy.performClick()
        // An existing target is edited as well, which covers the update path next to the create
        // path.
        val editTarget = editTarget(targets, portal.targets.values.first().name)
        editTarget.new_target_name.setText("Web front (EU)")
        val schedule = Robolectric.buildActivity(NewScheduleActivity::class.java).setup().get()
        schedule.findViewById<EditText>(R.id.new_schedule_name).setText("Before audit")
        // The date and time pickers are accepted with their defaults only so that the schedule has
        // a first time set.
        schedule.findViewById<View>(R.id.new_schedule_firsttime_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        schedule.findViewById<View>(R.id.new_schedule_firsttime_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val notification = Robolectric.buildActivity(NewNotificationActivity::class.java).setup().get()
        notification.findViewById<EditText>(R.id.new_notification_name).setText("Auditors")
        notification.findViewById<EditText>(R.id.new_notification_email).setText("audit@example.com")
        // Position 2 is the status that the notification create test finds stored as New.
        notification.findViewById<Spinner>(R.id.new_notification_status).setSelection(2)

        portal.stop()
        for ((screen, save) in listOf(newTarget to newTarget.new_target_create_target_btn, editTarget to editTarget.new_target_create_target_btn,
                schedule to schedule.findViewById<View>(R.id.new_schedule_add), notification to notification.findViewById<View>(R.id.new_target_add))) {
            // Taking the toast count before the click lets the wait tell this save's toast apart
            // from the one the previous save showed.
            val shown = ShadowToast.shownToastCount()
            save.performClick()
            waitUntil("the failure") { ShadowToast.shownToastCount() > shown }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"))
            assertFalse(screen.isFinishing)
        }
        // The failed saves leave the typed names in place.
        assertEquals(listOf("Kiosk", "Web front (EU)"), listOf(newTarget.new_target_name.text.toString(), editTarget.new_target_name.text.toString()))
        // The progress views are hidden again after the failure.
        assertEquals(View.GONE, schedule.findViewById<View>(R.id.new_scedule_progress).visibility)
        assertEquals(View.GONE, notification.findViewById<View>(R.id.new_notification_progress).visibility)
    }

    @Test
    fun editShowsTheTargetUpdatesItAndDeleteRemovesAnUnusedOne() {
        val target = portal.targets.values.first()
        var screen = editTarget(openTargets(), target.name)
        // In edit mode the form shows the title Edit, the stored hosts and the delete button.
        assertEquals("Edit", screen.new_target_title.text.toString())
        assertEquals(target.hosts, screen.new_target_hosts.text.toString())
        assertEquals(View.VISIBLE, screen.new_target_delete_btn.visibility)
        screen.new_target_name.setText("Web front (EU)")
        screen.new_target_create_target_btn.performClick()
        waitUntil("the update") { screen.isFinishing }
        assertEquals("Web front (EU)", target.name)
        assertEquals("Target updated.", ShadowToast.getTextOfLatestToast())

        // The list is opened again and the row is found under its new name.
        screen = editTarget(openTargets(), target.name)
        screen.new_target_delete_btn.performClick()
        // Deleting asks for confirmation first, and the positive button confirms.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Cannot delete record because of dependent target" }
        assertTrue(target.id in portal.targets)

        portal.scans.values.removeAll { it.targetId == target.id }
        screen.new_target_delete_btn.performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the delete") { screen.isFinishing }
        assertFalse(target.id in portal.targets)
    }

    @Test
    fun aNewScheduleIsCreatedWithThePickedValues() {
        val screen = fromNewScan(NewScheduleActivity::class.java) { it.new_scan_schedule_add }
        screen.findViewById<EditText>(R.id.new_schedule_name).setText("Before audit")
        val timezones = getStaticData().getTimezones().map { it.timezoneName }
        // Picks Europe/London by its position in the static timezone list, so the test relies on
        // the spinner holding that list in the same order.
        screen.findViewById<Spinner>(R.id.new_schedule_timezone).setSelection(timezones.indexOf("Europe/London"))
        screen.findViewById<View>(R.id.new_schedule_frequency_weekly).performClick()
        screen.findViewById<EditText>(R.id.new_schedule_frequency_times).setText("2")
        screen.findViewById<EditText>(R.id.new_schedule_comment).setText("twice")
        // DatePickerDialog counts months from 0, so updateDate(2027, 1, 3) picks 3 February 2027.
        // The label shows that as 2/3/2027, and it is sent as 2027-2-3 with no zero padding.
        screen.findViewById<View>(R.id.new_schedule_firsttime_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 1, 3) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the dialog's pending work, so the picked date reaches the view before the
        // next dialog opens.
        ShadowLooper.idleMainLooper()
        // updateTime(9, 5) ends up as 09:05:00 in the stored first time, with the hour padded,
        // unlike the month.
        screen.findViewById<View>(R.id.new_schedule_firsttime_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 5) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("2/3/2027", screen.findViewById<TextView>(R.id.new_schedule_firsttime_date).text.toString())
        screen.findViewById<Button>(R.id.new_schedule_add).performClick()
        waitUntil("the save") { screen.isFinishing }
        val saved = portal.schedules.values.single { it.name == "Before audit" }
        // Weekly with 2 in the times field is stored as period 2 and period unit week.
        assertEquals(listOf("Europe/London", "2027-2-3T09:05:00Z", "2", "week", "twice"),
                listOf(saved.timezone, saved.firstTime, saved.period, saved.periodUnit, saved.comment))
    }

    @Test
    fun aScheduleWithoutNameOrFirstTimeIsMarkedAndNotSent() {
        val screen = fromNewScan(NewScheduleActivity::class.java) { it.new_scan_schedule_add }
        val before = portal.schedules.size
        // The name is checked first and the first time second; the time error is set on the label,
        // not on the picker views.
        screen.findViewById<Button>(R.id.new_schedule_add).performClick()
        assertEquals("Please fill schedule name.", screen.findViewById<EditText>(R.id.new_schedule_name).error.toString())
        screen.findViewById<EditText>(R.id.new_schedule_name).setText("No time")
        screen.findViewById<Button>(R.id.new_schedule_add).performClick()
        assertEquals("Please select first time to run.", screen.findViewById<TextView>(R.id.new_schedule_firsttime_label).error.toString())
        // As in the target form test, the sleep gives any stray request time to arrive.
        Thread.sleep(200)
        assertEquals(before, portal.schedules.size)
    }

    @Test
    fun aNewNotificationIsCreatedWithItsStatus() {
        val screen = fromNewScan(NewNotificationActivity::class.java) { it.new_scan_notification_add }
        screen.findViewById<EditText>(R.id.new_notification_name).setText("Auditors")
        screen.findViewById<EditText>(R.id.new_notification_email).setText("audit@example.com")
        screen.findViewById<Spinner>(R.id.new_notification_status).setSelection(2)
        screen.findViewById<Button>(R.id.new_target_add).performClick()
        waitUntil("the save") { screen.isFinishing }
        val saved = portal.notifications.values.single { it.name == "Auditors" }
        // Spinner position 2 is stored as the status New.
        assertEquals(listOf("audit@example.com", "New"), listOf(saved.toAddress, saved.statusChanged))
    }

    @Test
    fun aNotificationWithoutNameValidEmailOrStatusIsMarkedAndNotSent() {
        val screen = fromNewScan(NewNotificationActivity::class.java) { it.new_scan_notification_add }
        val before = portal.notifications.size
        val add = screen.findViewById<Button>(R.id.new_target_add)
        // The checks run in the order name, then email validity, then status; audit@ has no domain
        // and is refused.
        add.performClick()
        assertEquals("Please fill notification name.", screen.findViewById<EditText>(R.id.new_notification_name).error.toString())
        screen.findViewById<EditText>(R.id.new_notification_name).setText("Auditors")
        screen.findViewById<EditText>(R.id.new_notification_email).setText("audit@")
        add.performClick()
        assertEquals("Please fill a valid email address.", screen.findViewById<EditText>(R.id.new_notification_email).error.toString())
        screen.findViewById<EditText>(R.id.new_notification_email).setText("audit@example.com")
        add.performClick()
        // The status error is shown as the text of the spinner's selected view, not as an error
        // set on a field.
        assertEquals("Please select a Status.", (screen.findViewById<Spinner>(R.id.new_notification_status).selectedView as TextView).text.toString())
        Thread.sleep(200)
        assertEquals(before, portal.notifications.size)
    }

    /**
     * Resolves string resources through the Robolectric application.
     */
    private fun getString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)
}
