package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A card sent by the server; its `type` picks the kind.
 */
sealed interface AiCard {

    /** Leads the agent found. */
    data class Leads(
        val title: String?,
        val items: List<AiLeadItem>,
    ) : AiCard

    /** Numbers worth remembering. */
    data class Stats(
        val title: String?,
        val items: List<AiStat>,
    ) : AiCard

    /**
     * A proposed change. `status` stays pending until the user decides.
     */
    data class Action(
        val id: Int,
        val kind: String,
        val summary: String,
        val detail: String?,
        val leadId: Int?,
        val status: String,
        val result: String?,
        val leads: Int = 1,
        val big: Boolean = false,
        val canUndo: Boolean = false,
        val undoUntil: Long? = null,
    ) : AiCard {
        val pending: Boolean get() = status == PENDING

        /** Takes the decided status from an `action_<status>` conflict code, or null. */
        fun afterConflict(code: String?): Action? {
            // For example, "action_done" gives "done". A null code, one without the prefix, or
            // "action_pending" gives null.
            val s = code?.takeIf { it.startsWith("action_") }?.removePrefix("action_") ?: return null
            // A status learned from a conflict never offers undo.
            return if (s in DECIDED) copy(status = s, canUndo = false) else null
        }

        companion object {
            const val PENDING = "pending"
            /**
             * PENDING is not in this set, so a conflict code can never return an action to
             * pending.
             */
            val DECIDED = setOf("done", "cancelled", "expired", "failed", "undone")

            /**
             * A missing status reads as pending, a missing leads count as 1, and a missing id as
             * 0.
             */
            fun from(o: JSONObject): Action = Action(
                id = o.optInt("id"),
                kind = o.optString("kind"),
                summary = o.optString("summary"),
                detail = o.str("detail"),
                leadId = o.intOrNull("lead_id"),
                status = o.str("status") ?: PENDING,
                result = o.str("result"),
                leads = o.optInt("leads", 1),
                big = o.optBoolean("big"),
                canUndo = o.optBoolean("can_undo"),
                undoUntil = o.longOrNull("undo_until"),
            )
        }
    }

    companion object {
        /**
         * The type must match exactly. Any other value, including a missing type, yields null.
         */
        fun from(o: JSONObject): AiCard? = when (o.optString("type")) {
            "leads" -> Leads(
                title = o.str("title"),
                items = objects(o.optJSONArray("items")) { AiLeadItem.from(it) },
            )
            "stats" -> Stats(
                title = o.str("title"),
                items = objects(o.optJSONArray("items")) {
                    // A missing label or value becomes an empty string.
                    AiStat(it.optString("label"), it.optString("value"))
                },
            )
            "action" -> Action.from(o)
            else -> null // Unknown type: skip it, keep the rest.
        }

        /**
         * Cards of unknown type are dropped, so the result can be shorter than arr.
         */
        fun list(arr: JSONArray?): List<AiCard> =
            objects(arr) { from(it) }.filterNotNull()
    }
}

/** One number on a stats card, e.g. "New leads" · "12". */
data class AiStat(val label: String, val value: String)
