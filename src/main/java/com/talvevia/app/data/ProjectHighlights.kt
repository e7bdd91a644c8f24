package com.talvevia.app.data

/** Up to three at-a-glance boxes for a project card: total leads, then status-count boxes keyed
 *  to the project's own pipeline colours — the first pipeline stage and the closed outcome ("won").
 *  Falls back to the last pipeline stage when there is no "won" stage. */
internal object ProjectHighlights {
    fun of(p: Project): List<Highlight> {
        val boxes = mutableListOf(Highlight("Leads", p.leadCount))
        val first = p.pipeline.firstOrNull() ?: return boxes
        boxes += Highlight(first.label, p.byStatus[first.key] ?: 0, first.color)
        // drop(1) keeps the fallback off the first stage, so a one-stage pipeline without "won"
        // yields only two boxes.
        val closed = p.pipeline.firstOrNull { it.key == "won" } ?: p.pipeline.drop(1).lastOrNull()
        // Skips a duplicate box when "won" is itself the first stage.
        if (closed != null && closed.key != first.key) {
            boxes += Highlight(closed.label, p.byStatus[closed.key] ?: 0, closed.color)
        }
        return boxes
    }
}
