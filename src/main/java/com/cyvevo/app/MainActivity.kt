/*
 * Runs the single settings screen for a missed-call SMS test. It reads configuration,
 * conversations and events from LocalStore, shows them in Compose panels, and writes changes back
 * through store.configure and the per-conversation calls. After each write, the revision counter
 * is bumped. The screen's remember blocks are keyed on that counter, so the next composition
 * re-reads the store and checks permissions again. Modes that need permissions go in a fixed
 * order: disclosure dialog, then requestPermission, then the system prompt if anything is missing,
 * then finishPermissionAction, which checks access again before turning a mode on. Outcomes for
 * the user go through the notice field, which the screen shows as a snackbar and then clears.
 */
package com.cyvevo.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import com.cyvevo.app.core.AuMobile
import com.cyvevo.app.core.ConversationPause
import com.cyvevo.app.core.MessageText
import com.cyvevo.app.core.TEST_MESSAGE
import com.cyvevo.app.platform.LocalStore
import com.cyvevo.app.platform.PhoneAccess
import com.cyvevo.app.ui.theme.ReplyFellaTheme
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Holds the permission launcher and the two state fields the Compose screen observes. Writes made
 * from callbacks outside composition, such as the permission result, still reach the UI through
 * these fields.
 */
class MainActivity : ComponentActivity() {
    /** Permission requested directly by a deliberate user action. */
    private enum class PermissionAction(val title: String, val disclosure: String) {
        /**
         * Covers the detection permissions only. Completing it reports status and never changes
         * stored configuration; detection is switched on by the automation toggle.
         */
        DETECTION(
            "Allow missed-call detection?",
            "When automation is on, ReplyFella uses phone state to detect when a call ends, checks your call log to confirm the call was missed and checks Contacts to skip saved callers. This can happen while the app is closed. It does not upload call or contact data.",
        ),
        /**
         * Completing this action is the only path that stores live as true, and only after the
         * readiness check in finishPermissionAction.
         */
        LIVE(
            "Allow live SMS testing?",
            "ReplyFella uses phone state, the call log and Contacts in the background to confirm missed calls and skip saved contacts. It sends a test text to eligible numbers you control using the SIM you select. The text goes through your carrier, and SMS charges may apply.",
        ),
        /**
         * Asks for RECEIVE_SMS alone, but only takes effect when live mode is already stored as on
         * and live access is ready.
         */
        FOLLOW_UP(
            "Allow ReplyFella to process incoming texts?",
            "Android can deliver new SMS to ReplyFella in the background. When the two-way test is on, the app checks the receiving SIM, sender\u2019s number, time and text on your phone for replies from a test number. It can send up to three preset replies. A repeat missed call can trigger one reminder if it has seen no reply. Texts go through the carrier for your selected SIM. The app keeps short-lived progress and reply status, plus a pause record when you take over or the sender texts STOP. The app discards incoming message content and does not read stored texts. You can turn off the test or revoke incoming SMS access in Android Settings.",
        ),
    }

    /**
     * Kept from the launch of the system prompt until its callback, and saved in the instance
     * state. This lets the result be matched to the action that asked for it, even after the
     * activity is recreated.
     */
    private var pendingPermission: PermissionAction? = null
    /**
     * Carries no meaning beyond the fact that it changed. Each increment invalidates the screen's
     * remember(localRevision) blocks, so configuration, subscriptions and permission status are
     * read again.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Text waiting to be shown as a snackbar; an empty string means there is nothing to show. The
     * screen resets it to empty after display.
     */
    private var notice by mutableStateOf("")

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored. finishPermissionAction queries the grants itself, so partial
        // grants and grants made earlier are handled the same way.
        val pending = pendingPermission
        // Cleared before handling, so a later result that has no pending action only refreshes the
        // screen.
        pendingPermission = null
        if (pending != null) finishPermissionAction(pending) else revision++
    }

    /**
     * Asks only for permissions that are still missing. For example, LIVE with phone state, call
     * log and contacts already granted launches the prompt for SEND_SMS alone.
     */
    private fun requestPermission(action: PermissionAction) {
        val missing = when (action) {
            PermissionAction.DETECTION -> PhoneAccess.detectionPermissions
            PermissionAction.LIVE -> PhoneAccess.detectionPermissions + Manifest.permission.SEND_SMS
            PermissionAction.FOLLOW_UP -> arrayOf(Manifest.permission.RECEIVE_SMS)
        }.filterNot { PhoneAccess.granted(this, it) }
        // With nothing missing, no system prompt appears and the action completes at once, so the
        // outcome notice still shows.
        if (missing.isEmpty()) {
            finishPermissionAction(action)
            return
        }
        // Stored before the launch because the callback carries no indication of which action
        // started it.
        pendingPermission = action
        permissions.launch(missing.toTypedArray())
    }

    /**
     * Works out readiness from the current grants and the stored configuration instead of trusting
     * the prompt result. Only then does it turn a mode on and set a notice describing the outcome.
     */
    private fun finishPermissionAction(action: PermissionAction) {
        val store = LocalStore.get(this)
        val config = store.config()
        // Live access needs three things: the ready check with true, at least one saved test
        // number, and a stored subscription that matches an active one. For example, a saved
        // subscription whose SIM has been removed leaves this false.
        val liveAccessReady = PhoneAccess.ready(this, true) &&
            config.allowlist.isNotEmpty() &&
            PhoneAccess.subscriptions(this).any { it.first == config.subscription }
        notice = when (action) {
            PermissionAction.DETECTION ->
                if (PhoneAccess.ready(this, false)) "Detection permissions granted." else
                    "Detection requires Phone, Call logs and Contacts."
            PermissionAction.LIVE ->
                if (liveAccessReady) {
                    // The store write happens before the notice text is produced, so the stored
                    // mode matches the message the user sees.
                    store.configure(live = true)
                    "Live testing enabled. Carrier SMS charges may apply."
                } else {
                    "Live testing requires the requested permissions and an active selected SIM."
                }
            // Uses the configuration read at entry, so live must already be stored as on. The
            // incoming SMS grant is checked directly, separately from the live checks.
            PermissionAction.FOLLOW_UP ->
                if (
                    config.live &&
                    liveAccessReady &&
                    PhoneAccess.granted(this, Manifest.permission.RECEIVE_SMS)
                ) {
                    store.configure(followUp = true)
                    "Scripted replies enabled for new missed calls."
                } else {
                    "Two-way testing requires live mode and the incoming SMS permission."
                }
        }
        // Bumped whichever branch ran, so the screen re-reads configuration and grants.
        revision++
    }

    override fun onResume() {
        super.onResume()
        // Forces a recheck when the user comes back, for example after changing permissions in
        // Android Settings, where no callback reports the change.
        revision++
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the action of a prompt that was in progress. An absent or unknown name gives
        // null, and the permission callback then only refreshes the screen.
        pendingPermission = savedInstanceState?.getString("pending_permission")
            ?.let { name -> PermissionAction.entries.firstOrNull { it.name == name } }
        enableEdgeToEdge()
        // The Compose content reads revision and notice straight from this activity's fields.
        setContent { ReplyFellaTheme { TestScreen() } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null action is stored as a null string, which restores as null.
        outState.putString("pending_permission", pendingPermission?.name)
    }

    /**
     * Opens this app's details page in system settings. If no activity can handle the intent, a
     * notice tells the user where to look instead.
     */
    internal fun openAppSettings() {
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            notice = "Open ReplyFella in Android Settings to review permissions."
        }
    }

    private fun openMessages(number: String) {
        // The smsto scheme opens a compose window addressed to the number. Nothing is sent from
        // here.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            notice = "Automation is paused. Open Messages to continue manually."
        }
    }

    /**
     * Builds the whole screen from store snapshots. These are keyed on revision and on the store's
     * conversation revision. Every control handler writes through the store or the activity's
     * fields and then bumps revision so the snapshots are taken again.
     */
    @Composable
    private fun TestScreen() {
        val uriHandler = LocalUriHandler.current
        val store = remember { LocalStore.get(this) }
        // Reading revision here subscribes this composition to it. An increment re-runs the body
        // and invalidates the keyed remember blocks.
        val localRevision = revision
        val config = remember(localRevision) { store.config() }
        // Lets changes made outside the UI refresh conversations and events without a revision
        // bump, for example from message handling in the background.
        val conversationRevision by store.conversationRevision.collectAsState()
        val conversations = remember(localRevision, conversationRevision) {
            store.testConversations()
        }
        val events = remember(localRevision, conversationRevision) { store.events() }
        val subscriptions = remember(localRevision) { PhoneAccess.subscriptions(this) }
        // Permission checks are not remembered, so they run again on every composition.
        val detectReady = PhoneAccess.ready(this, false)
        // Passes the stored live flag, so the requirement checked follows the current mode.
        val liveReady = PhoneAccess.ready(this, config.live)
        val followUpReady = PhoneAccess.granted(this, Manifest.permission.RECEIVE_SMS)
        // Remembered without a key. The field keeps the user's unsaved edits across refreshes and
        // is filled from the stored allowlist only on first composition.
        var numbers by remember { mutableStateOf(config.allowlist.joinToString("\n")) }
        // The ownership confirmation is kept only in composition and starts unchecked.
        var ownership by remember { mutableStateOf(false) }
        // Controls which disclosure dialog is showing. Setting it never requests a permission by
        // itself.
        var pendingPermissionAction by remember { mutableStateOf<PermissionAction?>(null) }
        val snackbar = remember { SnackbarHostState() }
        val dateFormat = remember {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        }
        val scope = rememberCoroutineScope()
        // Each requester is attached to one panel below, so setup prompts and the Set up button
        // can scroll that panel into view.
        val automationTarget = remember { BringIntoViewRequester() }
        val numbersTarget = remember { BringIntoViewRequester() }
        val simTarget = remember { BringIntoViewRequester() }
        val setupTarget = remember { BringIntoViewRequester() }
        // Picks the first unmet step in a fixed order. For example, detection granted but no saved
        // numbers gives the test-number prompt, even if the SIM is also unset. Null means every
        // step is done.
        val setupStep = when {
            !detectReady -> SetupPrompt(
                instruction = "Grant Phone, Call log and Contacts access to check missed calls.",
                actionLabel = "Review permissions",
            ) { pendingPermissionAction = PermissionAction.DETECTION }

            config.allowlist.isEmpty() -> SetupPrompt(
                instruction = "Save a test number you control.",
                actionLabel = "Add test numbers",
            ) { scope.launch { numbersTarget.bringIntoView() } }

            // Also catches a saved subscription that is no longer among the active ones.
            subscriptions.none { it.first == config.subscription } -> SetupPrompt(
                instruction = "Select the SIM that will send test texts.",
                actionLabel = "Choose SMS SIM",
            ) { scope.launch { simTarget.bringIntoView() } }

            // Live must be both stored and still permitted. A permission revoked later brings this
            // prompt back.
            !config.live || !liveReady -> SetupPrompt(
                instruction = "Review live SMS testing for the selected SIM.",
                actionLabel = "Review live SMS",
            ) { pendingPermissionAction = PermissionAction.LIVE }

            // Same pattern as above: a stored opt-in without the incoming SMS grant still counts
            // as unmet.
            !config.followUp || !followUpReady -> SetupPrompt(
                instruction = "Opt in to test scripted replies and the second-call reminder.",
                actionLabel = "Review scripted replies",
            ) { pendingPermissionAction = PermissionAction.FOLLOW_UP }

            // Reached only when every permission and config step passes, so this prompt is about
            // the master switch alone.
            !config.enabled -> SetupPrompt(
                instruction = "Setup is complete. Turn on auto-text when the second phone is ready.",
                actionLabel = "Open automation controls",
            ) { scope.launch { automationTarget.bringIntoView() } }

            else -> null
        }
        // Keyed on the text. A new non-empty notice starts a snackbar; showSnackbar suspends until
        // it is dismissed, and only then is the text cleared. Clearing it lets the same message be
        // shown again later, and a different notice set meanwhile restarts the effect with the new
        // text.
        LaunchedEffect(notice) {
            if (notice.isNotEmpty()) {
                snackbar.showSnackbar(notice)
                notice = ""
            }
        }

        // Confirming closes the dialog before starting the permission request. Dismissing or
        // choosing Not now requests nothing.
        pendingPermissionAction?.let { action ->
            AlertDialog(
                onDismissRequest = { pendingPermissionAction = null },
                title = { Text(action.title) },
                text = { Text(action.disclosure) },
                confirmButton = {
                    TextButton(onClick = {
                        pendingPermissionAction = null
                        requestPermission(action)
                    }) { Text("Allow") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingPermissionAction = null }) {
                        Text("Not now")
                    }
                },
            )
        }

        // The scaffold's insets are consumed before imePadding, so the keyboard padding does not
        // add again the space already padded. The vertical scroll keeps the lower fields reachable
        // above the keyboard.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .consumeWindowInsets(paddingValues)
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Caps the content at 600dp. The outer column centres it, so wide screens keep a
                // readable line length.
                Column(
                    modifier = Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The policy link opens through the Compose URI handler. On any failure, the
                    // address is shown in a notice instead.
                    BrandHeader(
                        onPrivacy = {
                            try {
                                uriHandler.openUri("https://policy.example/privacy.html")
                            } catch (_: Throwable) {
                                notice = "Privacy policy: https://policy.example/privacy.html"
                            }
                        },
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "Controlled SMS testing",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = "Missed-call follow-up",
                            style = MaterialTheme.typography.headlineLarge,
                            modifier = Modifier.semantics { heading() },
                        )
                        Text(
                            text = "Test automatic replies to missed calls from unsaved Australian mobile numbers you control.",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Scrolls to the draft preview panel, which carries setupTarget.
                        TextButton(onClick = {
                            scope.launch { setupTarget.bringIntoView() }
                        }) { Text("Set up") }
                    }
                    // Shows the current setup step with its action button, or a ready message when
                    // every step is done.
                    SettingsPanel(title = "Pilot setup") {
                        Text(
                            setupStep?.instruction
                                ?: "Scripted SMS test is ready for a missed call from your test number.",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        setupStep?.let { step ->
                            Button(
                                onClick = step.action,
                                shape = MaterialTheme.shapes.small,
                            ) { Text(step.actionLabel) }
                        }
                        // Offered whenever either flag is on. It clears both flags together, which
                        // returns the app to dry-run.
                        if (config.enabled || config.live) {
                            OutlinedButton(
                                onClick = {
                                    store.configure(enabled = false, live = false)
                                    notice = "Testing stopped. Dry-run selected."
                                    revision++
                                },
                                shape = MaterialTheme.shapes.small,
                            ) { Text("Stop testing") }
                        }
                    }
                    SettingsPanel(
                        title = "Automation",
                        modifier = Modifier.bringIntoViewRequester(automationTarget),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        ) {
                            // The badge follows only the stored live flag, not whether its
                            // permissions are still granted.
                            Text(
                                text = if (config.live) "Live test · Real SMS" else "Dry-run · Simulated SMS",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // Turning on is refused without any write if the permissions for the
                        // current mode are missing. Turning off is always stored.
                        SettingSwitch(
                            label = "Auto-text missed unknown callers",
                            checked = config.enabled,
                        ) { checked ->
                            if (checked && !PhoneAccess.ready(this@MainActivity, config.live)) {
                                notice = "Grant the required permissions before enabling detection."
                            } else {
                                store.configure(enabled = checked)
                                notice = if (checked) {
                                    "Listening for new calls only."
                                } else {
                                    "Master off. Queued work cannot submit SMS."
                                }
                            }
                            // Bumped on both paths so the switch redraws from stored config
                            // instead of keeping the user's tap.
                            revision++
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // Switching on never writes live here. It checks for saved numbers and an
                        // active SIM, then opens the LIVE disclosure; live is stored only in
                        // finishPermissionAction.
                        SettingSwitch(
                            label = "Enable live SMS testing",
                            checked = config.live,
                        ) { checked ->
                            when {
                                !checked -> {
                                    store.configure(live = false)
                                    notice = "Dry-run selected."
                                }
                                config.allowlist.isEmpty() -> {
                                    notice = "Save test numbers you control first."
                                }
                                subscriptions.none { it.first == config.subscription } -> {
                                    notice = "Select an active SMS SIM first."
                                }
                                else -> pendingPermissionAction = PermissionAction.LIVE
                            }
                            revision++
                        }
                        // The two-way switch appears only in live mode.
                        if (config.live) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            SettingSwitch(
                                label = "Test scripted SMS replies",
                                checked = config.followUp,
                            ) { checked ->
                                if (checked) {
                                    pendingPermissionAction = PermissionAction.FOLLOW_UP
                                } else {
                                    store.configure(followUp = false)
                                    notice = "Two-way test off."
                                    revision++
                                }
                            }
                            // Follow-up can remain stored as on while the incoming SMS grant is
                            // missing. That state gets its own prompt here.
                            if (config.followUp && !followUpReady) {
                                Text(
                                    "Two-way test paused until the incoming SMS permission is granted.",
                                )
                                TextButton(onClick = {
                                    pendingPermissionAction = PermissionAction.FOLLOW_UP
                                }) { Text("Grant incoming SMS") }
                            }
                        }
                    }
                    SettingsPanel(title = "Permissions") {
                        // Checks against the current mode, so in dry-run a missing SEND_SMS alone
                        // does not show this hint.
                        if (!liveReady) {
                            Text(
                                "Grant the required permissions to use this mode. Call-log and SMS access may also require installer approval. Review access in Android Settings → Apps → ReplyFella → Permissions.",
                            )
                        }
                        (PhoneAccess.detectionPermissions + Manifest.permission.SEND_SMS)
                            .forEach { permission ->
                                val label = when (permission) {
                                    // Any permission other than the three named here gets the Send
                                    // SMS label.
                                    Manifest.permission.READ_PHONE_STATE -> "Phone state"
                                    Manifest.permission.READ_CALL_LOG -> "Call log"
                                    Manifest.permission.READ_CONTACTS -> "Contacts"
                                    else -> "Send SMS"
                                }
                                // Order matters. A granted permission always shows Granted, and
                                // only an ungranted SEND_SMS in dry-run gets the softer wording
                                // instead of Missing.
                                val status = when {
                                    PhoneAccess.granted(this@MainActivity, permission) -> "Granted"
                                    permission == Manifest.permission.SEND_SMS && !config.live -> "Required for live testing"
                                    else -> "Missing"
                                }
                                Text(
                                    text = "$label · $status",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        // Reviews the set the current mode needs. LIVE adds SEND_SMS to the
                        // detection set.
                        Button(
                            onClick = {
                                pendingPermissionAction = if (config.live) {
                                    PermissionAction.LIVE
                                } else {
                                    PermissionAction.DETECTION
                                }
                            },
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Review permissions") }
                        // Settings is offered only when something the stored modes need is not
                        // granted.
                        if (!liveReady || (config.followUp && !followUpReady)) {
                            TextButton(onClick = this@MainActivity::openAppSettings) {
                                Text("Open app settings")
                            }
                        }
                    }
                    SettingsPanel(
                        title = "Test numbers",
                        modifier = Modifier.bringIntoViewRequester(numbersTarget),
                    ) {
                        // Edits only local state. Nothing is stored until the user taps Save.
                        OutlinedTextField(
                            value = numbers,
                            onValueChange = { numbers = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Test numbers") },
                            supportingText = { Text("One Australian mobile per line.") },
                            minLines = 2,
                            shape = MaterialTheme.shapes.small,
                        )
                        // The whole row is the toggle target, and the checkbox passes null so a
                        // tap is handled only once. The 48dp minimum height keeps the row a usable
                        // touch target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = ownership,
                                    role = Role.Checkbox,
                                    onValueChange = { ownership = it },
                                ),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = ownership, onCheckedChange = null)
                            Text("I control every test number entered here.")
                        }
                        // Parsing happens before the ownership check, so invalid text reports the
                        // parse error even when ownership is unconfirmed.
                        Button(
                            onClick = {
                                val parsed = AuMobile.parseAllowlist(numbers)
                                when {
                                    // A null result means the text was rejected, and nothing is
                                    // stored.
                                    parsed == null -> {
                                        notice =
                                            "Allowlist not saved: use valid Australian mobiles only."
                                    }

                                    // An empty list skips the ownership check, so saving blank
                                    // text clears the allowlist.
                                    parsed.isNotEmpty() && !ownership -> {
                                        notice = "Confirm that you control these test numbers."
                                    }

                                    else -> {
                                        // Saving always returns to dry-run, so live must be
                                        // confirmed again for the new numbers.
                                        store.configure(allowlist = parsed, live = false)
                                        notice = "Allowlist saved; dry-run selected."
                                    }
                                }
                                revision++
                            },
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Save test numbers") }
                        // Counts the stored allowlist, which can differ from the text field until
                        // the user saves.
                        Text(
                            "Saved numbers: ${config.allowlist.size}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    SettingsPanel(
                        title = "SMS SIM",
                        modifier = Modifier.bringIntoViewRequester(simTarget),
                    ) {
                        // A stored subscription that is not among the active ones shows as no SIM
                        // selected.
                        val selected = subscriptions.firstOrNull {
                            it.first == config.subscription
                        }
                        Text(
                            if (selected == null) "No SIM selected" else {
                                "Selected: slot ${selected.second} (subscription ${selected.first})"
                            },
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Choosing any SIM, including the one already selected, stores live as
                        // off.
                        subscriptions.forEach { (subscription, slot) ->
                            OutlinedButton(
                                onClick = {
                                    store.configure(
                                        live = false,
                                        subscription = subscription,
                                    )
                                    notice = "SIM selected; dry-run selected."
                                    revision++
                                },
                                shape = MaterialTheme.shapes.small,
                            ) { Text("Select SIM slot $slot (subscription $subscription)") }
                        }
                        // The subscription list is empty without phone access or an active SIM, so
                        // no selection buttons appear.
                        if (subscriptions.isEmpty()) {
                            Text("Grant phone access and check for an active SIM before live testing.")
                        }
                    }
                    SettingsPanel(title = "Outgoing text") {
                        Surface(
                            shape = RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = 16.dp,
                                bottomStart = 16.dp,
                                bottomEnd = 4.dp,
                            ),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        ) {
                            // The invite text is shown only when two-way testing is stored as on,
                            // live is on and the incoming SMS grant is held. Otherwise a fixed
                            // first message is shown.
                            Text(
                                text = if (config.live && config.followUp && followUpReady) {
                                    MessageText.INVITE_REPLY.body
                                } else {
                                    TEST_MESSAGE
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.padding(14.dp),
                            )
                        }
                    }
                    SettingsPanel(title = "Test conversations") {
                        Text("View and send texts in Messages. ReplyFella shows the test’s progress here.")
                        Text(
                            "Reply YES, then CAR followed by the vehicle, then TIME followed by a callback time. Send STOP to turn off automatic texts for that number.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The message about no conversations is shown only when the store returns
                        // an empty list.
                        if (conversations.isEmpty()) {
                            Text(
                                "No test conversations yet.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Each row shows the number and its status, then the actions allowed by
                        // the row's pause state.
                        conversations.forEach { conversation ->
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            Text(conversation.number, style = MaterialTheme.typography.titleSmall)
                            Text(conversationStatus(conversation))
                            // A STOP pause offers no action. A MANUAL pause offers Messages and
                            // resume. RESUMED or no pause offers take-over, but only when an
                            // invitation id is known.
                            when (conversation.pause) {
                                ConversationPause.STOP -> Unit

                                ConversationPause.MANUAL -> {
                                    OutlinedButton(
                                        onClick = { openMessages(conversation.number) },
                                        shape = MaterialTheme.shapes.small,
                                    ) { Text("Open Messages") }
                                    // resumeAutomation returns false when the number's stored
                                    // state no longer allows a resume. The revision bump then
                                    // shows the updated row.
                                    TextButton(onClick = {
                                        notice = if (store.resumeAutomation(conversation.number)) {
                                            "Automation can run on future eligible missed calls."
                                        } else {
                                            "This number’s status changed. Check the updated conversation."
                                        }
                                        revision++
                                    }) { Text("Resume automation") }
                                }

                                ConversationPause.RESUMED, null -> {
                                    // Without an invitation id, no take-over button is shown.
                                    conversation.invitationId?.let { invitationId ->
                                        OutlinedButton(
                                            onClick = {
                                                if (store.takeOver(conversation.number, invitationId)) {
                                                    notice = "Automation paused for this number."
                                                    openMessages(conversation.number)
                                                } else {
                                                    notice = "This conversation changed. Check its status before taking over."
                                                }
                                                revision++
                                            },
                                            shape = MaterialTheme.shapes.small,
                                        ) { Text("Take over") }
                                    }
                                }
                            }
                        }
                    }
                    SettingsPanel(title = "Recent activity") {
                        Text("Latest relevant call", style = MaterialTheme.typography.titleSmall)
                        // Entries are pairs of time in milliseconds and text. firstOrNull takes
                        // the first match in the order events() returns, chosen by text markers.
                        Text(
                            events.firstOrNull { (_, text) ->
                                text.startsWith("Missed ") ||
                                    text.contains("missed ") ||
                                    text.contains("call was not missed")
                            }?.let { formatEvent(dateFormat, it) }
                                ?: "No confirmed call yet. See diagnostics for skipped or uncertain events.",
                        )
                        Text("Latest message or decision", style = MaterialTheme.typography.titleSmall)
                        // The Missed prefix is matched here and in the call filter above, so one
                        // missed-call entry can fill both lines.
                        Text(
                            events.firstOrNull { (_, text) ->
                                text.startsWith("Message ") || text.startsWith("Missed ") ||
                                    text.startsWith("Skipped:") || text.startsWith("Simulated ")
                            }?.let { formatEvent(dateFormat, it) } ?: "No attempt yet.",
                        )
                        // Refresh only bumps revision, which re-reads config, events and
                        // subscriptions.
                        OutlinedButton(
                            onClick = { revision++ },
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Refresh") }
                    }
                    // This panel carries setupTarget, the panel the Set up button in the header
                    // scrolls to.
                    SalesDraftPreview(Modifier.bringIntoViewRequester(setupTarget))
                    SettingsPanel(title = "Diagnostics") {
                        Text(
                            "Latest 100 events with masked numbers.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Lists every entry the store returns, in its order, in the same format as
                        // the summaries above.
                        events.forEach { event ->
                            Text(
                                formatEvent(dateFormat, event),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Clears the stored events. The bump then re-reads the empty list.
                        OutlinedButton(
                            onClick = {
                                store.clearEvents()
                                revision++
                            },
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Clear events") }
                        Text(
                            "Background timing can vary by device. A restart disarms automation. Reopen the app after a force-stop.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    /**
     * Treats the first value as epoch milliseconds and formats it with the screen's short date and
     * medium time style, joined to the event text by a bullet.
     */
    private fun formatEvent(format: DateFormat, entry: Pair<Long, String>) =
        "${format.format(Date(entry.first))} • ${entry.second}"
}
