/*
 * Renders the thread at a given index as a ThreadRow. The row is flagged as current when its id
 * equals currentId, and its open and delete callbacks are bound to that thread.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.AiThread

internal class AiThreadItem(
    private val items: List<AiThread>,
    private val currentId: Int?,
    private val onOpen: (AiThread) -> Unit,
    private val onDelete: (AiThread) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            val t = items[index]
            ThreadRow(t, t.id == currentId, AiThreadOpen(onOpen, t), AiThreadDelete(onDelete, t))
        }
    }
}
