/*
 * Launches MainActivity through the Compose rule under Robolectric and drives each panel by its
 * visible text. Tests change permissions, SIMs and the store directly, then tap Refresh so that
 * the screen reads them again. Each test checks both the notices shown and what the store saved.
 * tap and expectNotice freeze the Compose clock around a click, step it one second and then let it
 * run again.
 */
package com.cyvevo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.cyvevo.app.Phone.NUMBER
import com.cyvevo.app.Phone.SUBSCRIPTION
import com.cyvevo.app.core.MessageText
import com.cyvevo.app.platform.PhoneAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen's jobs, driven through MainActivity as a user would, on a display showing every panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4200dp")
class ScreenTest {
    /**
     * Initialised when the test instance is built, before the rule launches the activity, so
     * MainActivity opens on this fresh store.
     */
    private val store = Phone.freshStore()

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    /**
     * Detection permissions plus both SMS permissions: the set that the live and scripted-reply
     * tests grant.
     */
    private val everyPermission = PhoneAccess.detectionPermissions + Manifest.permission.SEND_SMS + Manifest.permission.RECEIVE_SMS

    @Test
    fun opensWithFirstUnmetStepAndStopsTesting() {
        screen.onNodeWithText("Missed-call follow-up").assertExists()
        screen.onNodeWithText("Pilot setup").assertExists()
        // With nothing granted, the first setup step shown is the permission step, and Stop
        // testing is hidden.
        screen.onNodeWithText("Grant Phone, Call log and Contacts access to check missed calls.").assertExists()
        screen.onNodeWithText("Stop testing").assertDoesNotExist()
        Phone.grant(*PhoneAccess.detectionPermissions)
        store.configure(enabled = true)
        // Refresh makes the screen read the new grants and the enabled flag set straight on the
        // store. The next unmet step is then a test number.
        tap("Refresh")
        screen.onNodeWithText("Save a test number you control.").assertExists()
        // Stopping turns enabled off in the store and hides the button again.
        tap("Stop testing", notice = "Testing stopped. Dry-run selected.")
        assertFalse(store.config().enabled)
        screen.onNodeWithText("Stop testing").assertDoesNotExist()
    }

    @Test
    fun reviewsPermissionsThroughDisclosureAndSystemPrompt() {
        tap("Open app settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen.activity).nextStartedActivityForResult.intent.action)
        // More than one node carries this text, and the first one is tapped.
        screen.onAllNodesWithText("Review permissions")[0].performClick()
        tap("Not now")
        screen.onNodeWithText("Allow missed-call detection?").assertDoesNotExist()
        // Declining the disclosure opens no system prompt.
        assertNull(shadowOf(screen.activity).nextStartedActivityForResult)
        screen.onAllNodesWithText("Review permissions")[0].performClick()
        tap("Allow")
        // Answers the system prompt as Android does: the grants, then the prompt's result.
        val prompt = shadowOf(screen.activity).nextStartedActivityForResult.intent
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The prompt asks for exactly the detection permissions, in their order.
        assertEquals(PhoneAccess.detectionPermissions.toList(), names.toList())
        Phone.grant(*names)
        // Frozen before the result arrives, as tap does, so the notice is still up when it is
        // checked.
        screen.mainClock.autoAdvance = false
        // A results array of zeros reports every permission as PERMISSION_GRANTED.
        shadowOf(screen.activity).receiveResult(
            prompt,
            Activity.RESULT_OK,
            Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size)),
        )
        expectNotice("Detection permissions granted.")
        screen.onNodeWithText("Phone state · Granted").assertExists()
    }

    @Test
    fun savesOnlyValidConfirmedTestNumbers() {
        // The first editable field on screen is the numbers box.
        val numbers = screen.onAllNodes(hasSetTextAction())[0]
        numbers.performTextReplacement("12345")
        tap("Save test numbers", notice = "Allowlist not saved: use valid Australian mobiles only.")
        // Twenty-one valid mobiles are still rejected, so the list has an upper size limit.
        numbers.performTextReplacement((0..20).joinToString("\n") { "04123456%02d".format(it) })
        tap("Save test numbers", notice = "Allowlist not saved: use valid Australian mobiles only.")
        numbers.performTextReplacement("0412 345 678\n0498765432")
        // Valid numbers are held back until the control checkbox is ticked, and nothing is stored
        // meanwhile.
        tap("Save test numbers", notice = "Confirm that you control these test numbers.")
        screen.onNodeWithText("Saved numbers: 0").assertExists()
        tap("I control every test number entered here.")
        tap("Save test numbers", notice = "Allowlist saved; dry-run selected.")
        screen.onNodeWithText("Saved numbers: 2").assertExists()
        // Spaces are dropped, and both numbers are stored in +61 form.
        assertEquals(setOf(NUMBER, "+61498765432"), store.config().allowlist)
    }

    @Test
    fun listsActiveSimsAndSelectsOne() {
        screen.onNodeWithText("No SIM selected").assertExists()
        Phone.grant(Manifest.permission.READ_PHONE_STATE)
        // The activity is passed because the screen reads its own SubscriptionManager. Slot index
        // 0 is labelled slot 1.
        Phone.simInSlot(0, screen.activity)
        tap("Refresh")
        tap("Select SIM slot 1 (subscription $SUBSCRIPTION)", notice = "SIM selected; dry-run selected.")
        screen.onNodeWithText("Selected: slot 1 (subscription $SUBSCRIPTION)").assertExists()
        assertEquals(SUBSCRIPTION, store.config().subscription)
    }

    @Test
    fun switchesAutomationLiveAndTwoWayTesting() {
        // Before grants and a saved allowlist, each switch is refused with a notice that names
        // what is missing.
        tap("Auto-text missed unknown callers", notice = "Grant the required permissions before enabling detection.")
        tap("Enable live SMS testing", notice = "Save test numbers you control first.")
        Phone.grant(*everyPermission)
        Phone.simInSlot(0, screen.activity)
        store.configure(allowlist = setOf(NUMBER), subscription = SUBSCRIPTION)
        tap("Refresh")
        tap("Auto-text missed unknown callers", notice = "Listening for new calls only.")
        tap("Enable live SMS testing")
        // Live testing first asks for confirmation in a dialog, and scripted replies do the same.
        screen.onNodeWithText("Allow live SMS testing?").assertExists()
        tap("Allow", notice = "Live testing enabled. Carrier SMS charges may apply.")
        tap("Test scripted SMS replies")
        tap("Allow", notice = "Scripted replies enabled for new missed calls.")
        screen.onNodeWithText("Scripted SMS test is ready for a missed call from your test number.").assertExists()
        // All three switches end up stored as on.
        assertTrue(store.config().run { enabled && live && followUp })
    }

    @Test
    fun showsInviteOnlyWhenTwoWayTestingIsOnAndAllowed() {
        // With two-way testing off, the plain missed-call text is previewed. It switches to the
        // invite only with live and follow-up on and SMS receipt granted, and it switches back
        // when that grant is removed.
        screen.onNodeWithText(MessageText.MISSED_CALL.body).assertExists()
        Phone.grant(*everyPermission)
        store.configure(live = true, followUp = true)
        tap("Refresh")
        screen.onNodeWithText(MessageText.INVITE_REPLY.body).assertExists()
        shadowOf(Phone.app).denyPermissions(Manifest.permission.RECEIVE_SMS)
        tap("Refresh")
        screen.onNodeWithText(MessageText.MISSED_CALL.body).assertExists()
    }

    @Test
    fun takesOverAndResumesATestConversation() {
        Phone.grant(*everyPermission)
        store.configure(allowlist = setOf(NUMBER), subscription = SUBSCRIPTION, live = true, followUp = true)
        // An invitation with no carrier confirmation yet, so the status reads that it waits for
        // the carrier.
        store.recordInvitation("1:1", store.fingerprint(NUMBER), store.config(), System.currentTimeMillis())
        tap("Refresh")
        screen.onNodeWithText("Waiting for the carrier to confirm the last text.").assertExists()
        tap("Take over", notice = "Automation paused for this number.")
        // Taking over opens an activity addressed to the test number and pauses automation for
        // that number.
        assertEquals(NUMBER, shadowOf(screen.activity).nextStartedActivity.data!!.schemeSpecificPart)
        screen.onNodeWithText("Taken over in Messages. Automation is paused.").assertExists()
        tap("Open Messages")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen.activity).nextStartedActivity.action)
        tap("Resume automation", notice = "Automation can run on future eligible missed calls.")
        // Resuming removes the conversation from the list.
        screen.onNodeWithText("No test conversations yet.").assertExists()
    }

    @Test
    fun showsRecentActivityAndClearsEvents() {
        store.event("Missed ***78, unknown caller: initial text simulated at 5 ms after IDLE")
        tap("Refresh")
        // The latest call, the latest decision and the diagnostics list.
        screen.onAllNodesWithText("Missed ***78, unknown caller", substring = true).assertCountEquals(3)
        tap("Clear events")
        // Clearing removes all three, and the latest-attempt line falls back to its placeholder.
        screen.onAllNodesWithText("Missed ***78", substring = true).assertCountEquals(0)
        screen.onNodeWithText("No attempt yet.").assertExists()
    }

    @Test
    fun previewsASalesReplyForTheSampleVehicle() {
        tap("Asking price")
        screen.onNodeWithText("Buyer: What’s the asking price for this car?").assertExists()
        // The third editable field is the preview's price box.
        screen.onAllNodes(hasSetTextAction())[2].performTextReplacement("25000")
        tap("Preview a sales reply")
        screen.onNodeWithText(
            "Reply: The listed asking price for the 2019 Toyota Corolla Ascent Sport is \$25,000. " +
                "Would you like a salesperson to call you?",
        ).assertExists()
        // Changing the enquiry discards the shown reply, because the draft is remembered per
        // input.
        tap("Opt out")
        screen.onAllNodesWithText("Reply:", substring = true).assertCountEquals(0)
        tap("Preview a sales reply")
        // The Opt out enquiry gives no draft at all.
        screen.onNodeWithText("No draft: the buyer opted out or a salesperson has taken over.").assertExists()
    }

    @Test
    fun opensThePrivacyPolicyOrShowsItsAddress() {
        tap("Privacy policy")
        // By default the started intent is only recorded.
        assertEquals("https://policy.example/privacy.html", shadowOf(screen.activity).nextStartedActivity.dataString)
        // A phone with no browser.
        shadowOf(Phone.app).checkActivities(true)
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // screen shows the address in a notice instead.
        tap("Privacy policy", notice = "Privacy policy: https://policy.example/privacy.html")
    }

    /** Taps a control; a notice it shows is checked before its snackbar times out. */
    private fun tap(label: String, notice: String? = null) {
        // Found while the clock still runs, so the screen has settled first.
        val control = screen.onNodeWithText(label).assertExists()
        // The clock is frozen only when a notice is expected, so a plain tap lets the screen
        // settle as usual.
        if (notice != null) screen.mainClock.autoAdvance = false
        control.performClick()
        if (notice != null) expectNotice(notice)
    }

    private fun expectNotice(notice: String) {
        // One second lets the snackbar appear, and the frozen clock keeps it on screen until the
        // assertion runs.
        screen.mainClock.advanceTimeBy(1_000)
        screen.onNodeWithText(notice).assertExists()
        // Restored so that later steps wait for the screen to settle again.
        screen.mainClock.autoAdvance = true
    }
}
