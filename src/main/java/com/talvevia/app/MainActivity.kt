package com.talvevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.talvevia.app.calls.CallSetup
import com.talvevia.app.ui.TalveViaTheme

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    /**
     * Zero means this instance has not been stopped yet, so the first onStart reports no return.
     */
    private var stoppedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: EdgeToEdge manages the status/nav-bar colors.
        enableEdgeToEdge()
        // Kept as a lambda so the setup state is read when it is needed, not once at creation.
        vm.autoCallLogActive = { CallSetup.active(this) }
        // Only cold-start handles the launch intent.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { TalveViaTheme { AppRoot(vm) } }
    }

    override fun onStop() {
        super.onStop()
        stoppedAt = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        // Elapsed ms in the background, e.g. stopped at 1_000 and started at 61_000 gives 60_000.
        if (stoppedAt > 0) vm.returnedAfter(System.currentTimeMillis() - stoppedAt)
    }

    override fun onResume() {
        super.onResume()
        // Fires on every return to the app.
        vm.onAppResumed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so getIntent returns this intent and the clearing below applies to it.
        setIntent(intent)
        handleIntent(intent)
    }

    /** Tapping a lead push opens that lead — from any state, hot or cold. */
    private fun handleIntent(intent: Intent?) {
        // Relaunched from recents: the intent was already handled.
        if ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // A deep link — handled here and consumed below, so it only fires once.
        intent?.data?.let { vm.handleDeepLink(it) }
        // Extras arrive as strings. Missing or non-numeric values become null, and a lead still
        // opens with a null workspace.
        val ws = intent?.extras?.getString("workspace_id")?.toIntOrNull()
        val leadId = intent?.extras?.getString("lead_id")?.toIntOrNull()
        if (leadId != null) vm.openLeadFromPush(leadId, ws)
        // These checks are not exclusive, so one intent can both open a lead and switch to a list.
        if (intent?.extras?.getString("open") == "mine") vm.openMyLeadsFromPush(ws)
        if (intent?.extras?.getString("open") == "today") vm.openTodayFromPush(ws)
        // Consume so it doesn't replay.
        intent?.data = null
        // Removal changes the stored intent, so later reads of getIntent find nothing to replay.
        intent?.removeExtra("lead_id")
        intent?.removeExtra("workspace_id")
        intent?.removeExtra("open")
    }
}
