package com.talvevia.app

import androidx.lifecycle.viewModelScope
import com.talvevia.app.data.AiCard
import com.talvevia.app.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Run an assistant-card confirm, then apply the server's answer.
 *
 *  A 409 whose code maps to a card through [AiCard.Action.afterConflict] REPLACES
 *  the card instead of erroring; anything other than a mapped 409 still fails.
 *  The busy mark is scoped to THIS card and is cleared however the call ends. */
internal fun AppViewModel.aiActionCall(card: AiCard.Action, block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation has to escape so no coroutine is left straggling.
            if (e is CancellationException) throw e
            // Only an ApiException with status 409 whose code afterConflict maps to a card
            // replaces it; any other error, including an unmapped 409, goes to fail.
            val replacement = (e as? ApiException)
                ?.takeIf { it.status == 409 }
                ?.let { card.afterConflict(it.code) }
            // Not a known 409 → real failure: show it.
            if (replacement != null) replaceAiCard(replacement)
            else fail(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the card never stays busy.
            aiBusyActions = aiBusyActions - card.id
        }
    }
}
