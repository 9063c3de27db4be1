/*
 * Exercises the scans list and the new/edit scan screen through Robolectric, with the PortalStub
 * server and session from SignedInTest behind them. Each test opens HomeActivity and taps through
 * to ScansActivity. It then waits until the count line shows the portal's scan total, acts on
 * bound rows, and reads the outcome back from the portal's scans map. The new-scan helpers choose
 * spinner entries by AdapterItem id and tick notifications through their drop-down check boxes.
 * Several tests stop the portal before or after screens open, to check that failures show toasts
 * and leave screens open.
 */
package com.torterel.pci

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.NewScanActivity
import com.torterel.pci.Activities.ScansActivity
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Utills.PreferenceHelper
import com.torterel.pci.Models.Static.AdapterItem
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_new_scan.*
import kotlinx.android.synthetic.main.activity_scans.*
import kotlinx.android.synthetic.main.scan_item_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScansTest : SignedInTest() {


    /**
     * Waiting for the count line makes sure the first page is bound before callers look at rows.
     */
    private fun openScans(): ScansActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val scans = clickToOpen(home, home.home_scans, ScansActivity::class.java)
        waitUntil("the scans") { scans.scans_activity_count.text.toString() == "You have ${portal.scans.size} Scans" }
        return scans
    }

    /**
     * This fails unless exactly one bound row shows the name, so the name must be unique among
     * visible rows.
     */
    private fun row(scans: ScansActivity, name: String) = boundRows(scans.scans_activity_data).single { it.scan_item_name.text == name }

    /**
     * Callers pass either the add button or a row's edit button. The progress bar being gone marks
     * that the pickers have loaded.
     */
    private fun openNewScan(from: ScansActivity, view: View): NewScanActivity {
        val screen = clickToOpen(from, view, NewScanActivity::class.java)
        waitUntil("the pickers") { screen.new_scan_progress.visibility == View.GONE }
        return screen
    }

    /**
     * This finds the adapter position whose item id matches. If no entry has that id, first throws
     * and the test fails.
     */
    private fun select(spinner: Spinner, id: String) = spinner.setSelection(
            (0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as AdapterItem).id == id })

    private fun selectedId(spinner: Spinner) = (spinner.selectedItem as AdapterItem).id

    private fun tickNotification(screen: NewScanActivity, id: String) {
        val spinner = screen.new_scan_notification
        // Each notification is ticked by clicking the CheckBox that the adapter returns as its
        // drop-down view, not by setting the spinner selection.
        val position = (0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as AdapterItem).id == id }
        (spinner.adapter.getDropDownView(position, null, spinner) as CheckBox).performClick()
    }

    @Test
    fun eachRowShowsStatusTargetAndTheButtonForItsStatus() {
        val scans = openScans()
        // The first page holds 20 rows.
        assertEquals(20, scans.scans_activity_data.adapter.itemCount)
        // This maps each status to its expected button label. The empty status shows Scheduled,
        // and that button is disabled.
        val labels = mapOf("Done" to "Start", "New" to "Start", "Running" to "Stop", "Requested" to "Stop",
                "Stopped" to "Resume", "" to "Scheduled")
        for (row in boundRows(scans.scans_activity_data)) {
            val scan = portal.scans.values.single { it.name == row.scan_item_name.text }
            assertEquals(scan.status, row.scan_item_status.text.toString())
            assertEquals(portal.targets[scan.targetId]!!.name, row.scan_item_target_name.text.toString())
            assertEquals(labels[scan.status], row.scan_item_start_scan.text.toString())
            assertEquals(scan.status != "", row.scan_item_start_scan.isEnabled)
            // The last-scan text is filled only for scans that have a recorded end.
            assertEquals(scan.lastEnd != null, row.scan_item_last_scan.text.isNotEmpty())
        }
    }

    @Test
    fun aScanWhoseLastReportHasAnEmptyEndTimeShowsNoLastScan() {
        val scan = portal.scans.values.first()
        // The end time is changed before the list opens, so the first load already carries it.
        scan.lastEnd = ""
        val scans = openScans()
        assertEquals("", row(scans, scan.name).scan_item_last_scan.text.toString())
    }

    @Test
    fun twoLettersSearchTheScansAndOneLetterListsThemAll() {
        val scans = openScans()
        // A term of two or more letters filters the list, and a single letter brings back the full
        // list.
        scans.scans_activity_search_text.setText("payment")
        val matching = portal.scans.values.count { it.name.contains("payment", ignoreCase = true) }
        waitUntil { scans.scans_activity_count.text.toString() == "You have $matching Scans" }
        assertTrue(boundRows(scans.scans_activity_data).all { it.scan_item_name.text.startsWith("Payment gateway") })
        scans.scans_activity_search_text.setText("p")
        waitUntil { scans.scans_activity_count.text.toString() == "You have ${portal.scans.size} Scans" }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageAndPullingReloads() {
        val scans = openScans()
        // Scrolling far past the end loads the next page, which replaces the items. The adapter
        // then holds only the scans after the first 20.
        scans.scans_activity_data.scrollBy(0, 100_000)
        waitUntil("page 2") { scans.scans_activity_data.adapter.itemCount == portal.scans.size - 20 }
        // This scan is saved through RestAPI with the stored session, bypassing the screen, so
        // only a refresh can show it.
        RestAPI(portal.url).saveNewScan("Added elsewhere", "", portal.targets.keys.first(), "", "", "",
                PreferenceHelper().getStringPreference(scans, "SESSION_VALUE")!!, "key").blockingFirst()
        pullToRefresh(scans.scans_activity_refresh)
        waitUntil("page 2 again") { scans.scans_activity_count.text.toString() == "You have ${portal.scans.size} Scans" }
        // After the refresh the list stays on page 2, now with one more scan, and the refresh
        // indicator has stopped.
        assertEquals(portal.scans.size - 20, scans.scans_activity_data.adapter.itemCount)
        assertFalse(scans.scans_activity_refresh.isRefreshing)
    }

    @Test
    fun startStopAndResumeMoveTheScanAndTheListShowsIt() {
        val scans = openScans()
        val shown = boundRows(scans.scans_activity_data).map { it.scan_item_name.text.toString() }
        // The scan must be Done and appear on the first page so that its row can be found.
        val scan = portal.scans.values.first { it.status == "Done" && it.name in shown }
        // Each press must reach the portal and re-render before the next one, because the next
        // button label depends on the new status.
        for ((label, status) in listOf("Start" to "Running", "Stop" to "Stopped", "Resume" to "Running")) {
            val button = row(scans, scan.name).scan_item_start_scan
            assertEquals(label, button.text.toString())
            button.performClick()
            waitUntil("$label to show") { row(scans, scan.name).scan_item_status.text.toString() == status }
            assertEquals(status, scan.status)
        }
    }

    @Test
    fun aNewScheduledScanIsSavedWithItsTargetScheduleAndNotifications() {
        val scans = openScans()
        val screen = openNewScan(scans, scans.scans_activity_add_scan)
        // The target spinner has one entry beyond the targets: the prompt that validation later
        // writes into it.
        assertEquals(portal.targets.size + 1, screen.new_scan_target.adapter.count)
        // The scanner pickers are hidden for the default profile.
        assertEquals(View.GONE, screen.new_scan_scanner_layout.visibility)
        val target = portal.targets.values.last()
        val schedule = portal.schedules.values.last()
        val notifications = portal.notifications.keys.toList()
        screen.new_scan_name.setText("Quarterly card scan")
        screen.new_scan_comments.setText("before the audit")
        select(screen.new_scan_target, target.id)
        // The schedule is chosen after ticking scheduled.
        screen.new_scan_scheduled.performClick()
        select(screen.new_scan_schedule_type, schedule.id)
        notifications.forEach { tickNotification(screen, it) }
        screen.new_scan_create_scan_btn.performClick()
        waitUntil("the save") { screen.isFinishing }
        val saved = portal.scans.values.single { it.name == "Quarterly card scan" }
        assertEquals(listOf(target.id, schedule.id, "before the audit"), listOf(saved.targetId, saved.scheduleId, saved.comment))
        // Only the set of notification ids is compared, not their order.
        assertEquals(notifications.toSet(), saved.notificationIds.toSet())
        assertEquals("Scan has been successfully saved.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun runNowSavesTheScanAndStartsIt() {
        val scans = openScans()
        val screen = openNewScan(scans, scans.scans_activity_add_scan)
        screen.new_scan_name.setText("Right away")
        select(screen.new_scan_target, portal.targets.keys.first())
        screen.new_scan_scheduled.performClick()
        select(screen.new_scan_schedule_type, portal.schedules.keys.first())
        // Run now wins over the chosen schedule: the scan is saved, started, and left with no
        // schedule id.
        screen.new_scan_run_now.performClick()
        screen.new_scan_create_scan_btn.performClick()
        waitUntil("the start") { screen.isFinishing }
        val saved = portal.scans.values.single { it.name == "Right away" }
        assertEquals("Running", saved.status)
        assertEquals("", saved.scheduleId)
    }

    @Test
    fun vrmsAndPenetrationProfilesPickAScannerAndAConfig() {
        // The app type is set before the screens open, so the profile they load is vrms and the
        // scanner pickers show.
        portal.profile["app_type"] = "vrms"
        val scans = openScans()
        val screen = openNewScan(scans, scans.scans_activity_add_scan)
        waitUntil("the scanners") { screen.new_scan_scanner_config.adapter != null }
        assertEquals(View.VISIBLE, screen.new_scan_scanner_layout.visibility)
        val scanner = portal.scanners.values.last { it.appType == "vrms" }
        val config = portal.configs.values.last { it.appType == "vrms" }
        // Only vrms scanners are offered, plus one prompt entry.
        assertEquals(portal.scanners.values.count { it.appType == "vrms" } + 1, screen.new_scan_scanner.adapter.count)
        screen.new_scan_name.setText("Deep internal")
        select(screen.new_scan_target, portal.targets.keys.first())
        screen.new_scan_create_scan_btn.performClick()
        // With no scanner chosen, the create click writes a prompt into the scanner spinner's
        // selected view instead of saving.
        assertEquals("Please select a Scanner.", (screen.new_scan_scanner.selectedView as TextView).text.toString())
        select(screen.new_scan_scanner, scanner.id)
        select(screen.new_scan_scanner_config, config.id)
        screen.new_scan_create_scan_btn.performClick()
        waitUntil("the save") { screen.isFinishing }
        val saved = portal.scans.values.single { it.name == "Deep internal" }
        assertEquals(listOf(scanner.id, config.id), listOf(saved.scannerId, saved.configId))
    }

    @Test
    fun aMissingNameOrTargetIsMarkedAndNothingIsSent() {
        val scans = openScans()
        val screen = openNewScan(scans, scans.scans_activity_add_scan)
        val before = portal.scans.size
        screen.new_scan_create_scan_btn.performClick()
        // Each click reports only the first missing field: the name first, then the target.
        assertEquals("Please fill scan name.", screen.new_scan_name.error.toString())
        screen.new_scan_name.setText("No target")
        screen.new_scan_create_scan_btn.performClick()
        assertEquals("Please select a Target.", (screen.new_scan_target.selectedView as TextView).text.toString())
        // The pause gives any request that had been sent time to arrive before the scan count is
        // compared.
        Thread.sleep(200)
        assertEquals(before, portal.scans.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun editShowsTheScanUpdatesItAndDeleteRemovesItAfterConfirmation() {
        val scans = openScans()
        // This needs a scan with both a schedule and notifications, so that every edit field can
        // be checked.
        val scan = portal.scans.values.first { it.scheduleId != "" && it.notificationIds.isNotEmpty() }
        val oldName = scan.name
        var screen = openNewScan(scans, row(scans, scan.name).scan_edit_scan)
        assertEquals("Update Scan", screen.activity_new_scan_title.text.toString())
        assertEquals(scan.name, screen.new_scan_name.text.toString())
        assertEquals(scan.targetId, selectedId(screen.new_scan_target))
        assertEquals(scan.scheduleId, selectedId(screen.new_scan_schedule_type))
        assertTrue(screen.new_scan_scheduled.isChecked)
        // The notification adapter reports its selection as ids joined by commas, in the portal's
        // order.
        assertEquals(scan.notificationIds.joinToString(","), screen.notificationSpinnerAdapter.selectedItems)
        screen.new_scan_name.setText("Renamed scan")
        screen.new_scan_create_scan_btn.performClick()
        waitUntil("the update") { screen.isFinishing }
        // The portal's own scan object now carries the new name.
        assertEquals("Renamed scan", scan.name)

        // The row is found under the old name because the list has not reloaded since the edit.
        screen = openNewScan(scans, row(scans, oldName).scan_edit_scan)
        screen.new_scan_delete_btn.performClick()
        // Delete waits on a confirmation dialog, and only the positive button sends it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the delete") { screen.isFinishing }
        assertFalse(scan.id in portal.scans)
    }

    @Test
    fun aSearchWithoutMatchesEmptiesTheList() {
        val scans = openScans()
        scans.scans_activity_search_text.setText("no such scan")
        // The two spaces appear because the count line puts No where the number goes.
        waitUntil("no matches") { scans.scans_activity_count.text.toString() == "You have  No Scans" }
        assertEquals(0, scans.scans_activity_data.adapter.itemCount)
    }

    @Test
    fun aFailedLoadStopsTheIndicatorsAndTellsTheUser() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The portal stops before the list opens, so the first load fails and shows the first
        // toast.
        portal.stop()
        val scans = clickToOpen(home, home.home_scans, ScansActivity::class.java)
        waitUntil("the progress to stop") { scans.scans_activity_progress.visibility == View.GONE }
        assertEquals(1, ShadowToast.shownToastCount())
        // The indicator is set by hand so the test can see the failed refresh turn it off again,
        // with a second toast.
        scans.scans_activity_refresh.isRefreshing = true
        pullToRefresh(scans.scans_activity_refresh)
        waitUntil("the refresh to stop") { !scans.scans_activity_refresh.isRefreshing }
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun createBeforeThePickersHaveLoadedMarksTheTarget() {
        val scans = openScans()
        // With the portal down the pickers never load, so create is pressed with no target chosen.
        portal.stop()
        val screen = clickToOpen(scans, scans.scans_activity_add_scan, NewScanActivity::class.java)
        screen.new_scan_name.setText("Offline scan")
        screen.new_scan_create_scan_btn.performClick()
        // A missing target here is marked by recolouring the target label.
        assertEquals(Color.parseColor("#f0993b"), screen.new_scan_target_label.currentTextColor)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aScannerProfileWithoutConfigsIsAskedForOne() {
        portal.profile["app_type"] = "vrms"
        // Removing every vrms config leaves only the prompt in the config spinner.
        portal.configs.values.removeIf { it.appType == "vrms" }
        val scans = openScans()
        val screen = openNewScan(scans, scans.scans_activity_add_scan)
        waitUntil("the scanners") { screen.new_scan_scanner_config.adapter != null }
        screen.new_scan_name.setText("No config")
        select(screen.new_scan_target, portal.targets.keys.first())
        select(screen.new_scan_scanner, portal.scanners.values.first { it.appType == "vrms" }.id)
        screen.new_scan_create_scan_btn.performClick()
        assertEquals("Please select a Config.", (screen.new_scan_scanner_config.selectedView as TextView).text.toString())
    }

    @Test
    fun aLostConnectionOnSaveUpdateOrDeleteIsShownAndTheScreenStaysOpen() {
        val scans = openScans()
        val name = boundRow(scans.scans_activity_data, 0).scan_item_name.text.toString()
        // Two default-profile screens, one new and one edit, open before the switch to vrms and
        // two more open after, so both layouts are covered.
        val screens = mutableListOf(openNewScan(scans, scans.scans_activity_add_scan), openNewScan(scans, row(scans, name).scan_edit_scan))
        portal.profile["app_type"] = "vrms"
        screens += listOf(openNewScan(scans, scans.scans_activity_add_scan), openNewScan(scans, row(scans, name).scan_edit_scan))
        for (screen in screens) {
            // Default screens hide the scanner layout, and vrms screens are ready once the config
            // spinner has an adapter.
            waitUntil("the scanners") { screen.new_scan_scanner_layout.visibility == View.GONE || screen.new_scan_scanner_config.adapter != null }
            screen.new_scan_name.setText("Saved offline")
            select(screen.new_scan_target, portal.targets.keys.first())
            if (screen.new_scan_scanner_layout.visibility == View.VISIBLE) {
                select(screen.new_scan_scanner, portal.scanners.values.first { it.appType == "vrms" }.id)
                select(screen.new_scan_scanner_config, portal.configs.values.first { it.appType == "vrms" }.id)
            }
        }
        // Every screen is filled in first, then the portal stops, so each create fails only at the
        // network step.
        portal.stop()
        for ((i, screen) in screens.withIndex()) {
            screen.new_scan_create_scan_btn.performClick()
            // One toast is expected per screen, so each failure must show before the next click.
            waitUntil("the failed save") { ShadowToast.shownToastCount() == i + 1 }
        }
        // screens[1] is a default edit screen, and its failed delete adds one more toast.
        screens[1].new_scan_delete_btn.performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the failed delete") { ShadowToast.shownToastCount() == screens.size + 1 }
        assertTrue(screens.none { it.isFinishing })
    }
}
