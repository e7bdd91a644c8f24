/*
 * Shows a floating lead card for one chat, driven by intent extras. ChatCardActivity.open packs a
 * ChatTarget and an optional lead id into extras, and onCreate unpacks them into ChatCardHost. The
 * host resolves the chat once into a Stage and animates between stages. It shares the projects
 * list, busy flag, error text and a stage setter with ChatCardContent, whose saves go through
 * save. Every way the card closes ends in the overridden finish, which tells ChatBubbleController
 * the card is gone.
 */
package com.talvevia.app.whatsapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.talvevia.app.MainActivity
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.Project
import com.talvevia.app.ui.PopupCard
import com.talvevia.app.ui.TalveViaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hosts [ChatCardHost] over WhatsApp; the bubble comes back when it closes. */
class ChatCardActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A number extra takes precedence, and the name extra is used only when no number was
        // sent; a missing name falls back to empty through orEmpty.
        val target = intent.getStringExtra("number")?.let { ChatTarget.Number(it) }
            ?: ChatTarget.Name(intent.getStringExtra("name").orEmpty())
        // The lead id is read with a default of 0, and only positive values count, so an absent
        // extra or an id of 0 or below means no known lead.
        val knownLead = intent.getIntExtra("lead_id", 0).takeIf { it > 0 }
        // Back goes through the overridden finish, so the bubble controller is notified the same
        // way as on any other close.
        onBackPressedDispatcher.addCallback(this) { finish() }
        setContent {
            TalveViaTheme {
                // The openLead callback opens MainActivity with the id as a string extra, then
                // finishes the card.
                ChatCardHost(target, knownLead, ::finish) { id ->
                    startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("lead_id", id.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
            }
        }
    }

    /**
     * The close callback, back press and openLead all end here, so cardClosed runs after
     * super.finish on each of those paths.
     */
    override fun finish() {
        super.finish()
        ChatBubbleController.cardClosed(this)
    }

    companion object {
        /**
         * NEW_TASK lets a non-activity context start this activity, and CLEAR_TASK with it starts
         * the card in a freshly cleared task. The extra keys must match the ones onCreate reads.
         */
        fun open(ctx: Context, target: ChatTarget, knownLead: Int?) {
            val i = Intent(ctx, ChatCardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            when (target) {
                is ChatTarget.Number -> i.putExtra("number", target.phone)
                is ChatTarget.Name -> i.putExtra("name", target.name)
            }
            // The lead id is only put when non-null, which matches the 0 default read in onCreate.
            knownLead?.let { i.putExtra("lead_id", it) }
            ctx.startActivity(i)
        }
    }
}

/** The floating lead card shown over a WhatsApp chat — one overlay for every
 *  state the chat can be in. The chat is resolved once when the card opens. */
@Composable
fun ChatCardHost(
    target: ChatTarget,
    knownLead: Int?,
    close: () -> Unit,
    openLead: (Int) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one Prefs, Api and ChatResolver across recompositions instead of rebuilding
    // them each frame.
    val prefs = remember { Prefs(context) }
    val api = remember { Api(prefs) }
    val resolver = remember { ChatResolver(context, api) }
    val scope = rememberCoroutineScope()

    var stage by remember { mutableStateOf<Stage>(Stage.Loading) }
    // These are passed down as MutableState objects so ChatCardContent and save can write them
    // directly.
    val projects = remember { mutableStateOf<List<Project>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Resolve the chat into a stage. A known lead id skips the resolver;
    // otherwise ChatResolver looks the chat up and either finds a lead,
    // offers candidates to pick from, or leads to a new-lead form.
    LaunchedEffect(Unit) {
        try {
            // Without a token, the card fails before any API call is made.
            if (prefs.token == null) {
                stage = Stage.Failed("Sign in to TalveVia first.")
                return@LaunchedEffect
            }
            // Projects load before any branch because both loadReadyStage and the NewLead stage
            // read this list.
            projects.value = api.projects()
            if (knownLead != null) {
                stage = loadReadyStage(api, projects, knownLead)
                return@LaunchedEffect
            }
            val resolution = resolver.resolve(target)
            val lead = resolution.lead
            stage = when {
                // A resolved lead wins over candidates, and candidates win over the new-lead form.
                lead != null -> loadReadyStage(api, projects, lead.id)
                resolution.candidates.isNotEmpty() -> Stage.Pick(resolution.candidates)
                else -> Stage.NewLead(
                    phone = resolution.phone,
                    name = (target as? ChatTarget.Name)?.name,
                    projects = projects.value,
                )
            }
        } catch (e: ApiException) {
            // Only ApiException is caught; any other exception thrown here is not handled by this
            // block.
            stage = Stage.Failed(e.message ?: "Something went wrong")
        }
    }

    // Auto-dismiss once a save lands.
    LaunchedEffect(stage) {
        // The effect is keyed on stage, so moving away from Done within the 1800 ms cancels the
        // pending close.
        if (stage is Stage.Done) {
            delay(1800)
            close()
        }
    }

    // Separate interaction sources with indication = null give both the scrim and the card clicks
    // without a ripple.
    val interaction = remember { MutableInteractionSource() }
    val cardInteraction = remember { MutableInteractionSource() }

    // Full-screen dimmed scrim. Tapping anywhere outside the floating card
    // closes it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8C000000))
            .clickable(interactionSource = interaction, indication = null) { close() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // consumes clicks so they don't fall through to the scrim.
        PopupCard(
            modifier = Modifier.clickable(
                interactionSource = cardInteraction, indication = null) { },
        ) {
            // The entering stage fades in over 220 ms while sliding up from a sixth of its height,
            // so 600 px of content starts 100 px low. The old stage fades out in 120 ms.
            AnimatedContent(
                targetState = stage,
                transitionSpec = {
                    (fadeIn(tween(220)) +
                            slideInVertically(tween(260)) { it / 6 }).togetherWith(fadeOut(tween(120)))
                },
                label = "chat",
            ) { s ->
                ChatCardContent(
                    stage = s,
                    target = target,
                    scope = scope,
                    api = api,
                    close = close,
                    prefs = prefs,
                    context = context,
                    openLead = openLead,
                    projects = projects,
                    busy = busy,
                    error = error,
                    setStage = { stage = it },
                )
            }
        }
    }
}

/**
 * The project is matched from the already loaded list rather than fetched, so it is null when the
 * lead's projectId is not in that list.
 */
suspend fun loadReadyStage(
    api: Api,
    projects: MutableState<List<Project>>,
    leadId: Int,
): Stage {
    val detail = api.leadDetail(leadId)
    val project = projects.value.find { it.id == detail.lead.projectId }
    return Stage.Ready(detail, project)
}

/** Runs [block] (an API call) on [scope], tracks [busy] + [error], and applies
 *  the resulting stage via [setStage]. An ApiException becomes the error
 *  message. */
fun save(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    setStage: (Stage) -> Unit,
    block: suspend () -> Stage,
) {
    scope.launch {
        busy.value = true
        error.value = null
        try {
            // The stage only changes when block returns; on an ApiException the current stage
            // stays and the message shows in error, while finally still clears busy.
            setStage(block())
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
