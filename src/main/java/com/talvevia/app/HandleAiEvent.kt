package com.talvevia.app

import com.talvevia.app.data.AiChatEvent

/** Apply a stream event only while the generation that started it is still the
 *  current one. */
internal fun AppViewModel.handleAiEvent(gen: Int, questionId: Int, replyId: Int, event: AiChatEvent) {
    // Events from a superseded generation are dropped instead of touching the current replies.
    if (gen == aiGen) onAiEvent(questionId, replyId, event)
}
