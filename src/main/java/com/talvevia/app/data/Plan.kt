/*
 * Holds a billing plan's price and its optional user, lead and sheet limits, either parsed from a
 * JSON object by from or taken as the FREE constant.
 */
package com.talvevia.app.data

import org.json.JSONObject

/**
 * A billing plan and the limits that come with it.
 */
data class Plan(
    val id: Int,
    val name: String,
    val price: Double,
    val currency: String,
    val period: String,
    val maxUsers: Int?,
    val maxLeads: Int?,
    val maxSheets: Int?,
    val expiresAt: Long?,
) {
    /**
     * FREE allows 2 users, 100 leads and 1 sheet, with no expiresAt.
     */
    companion object {
        /** Free fallback plan. */
        val FREE = Plan(0, "Free", 0.0, "INR", "month", 2, 100, 1, null)

        /**
         * A missing id reads as 0, and missing name, price, currency and period fall back to
         * FREE's values, while limits and expiry go through intOrNull and longOrNull and so may be
         * null.
         */
        fun from(o: JSONObject) = Plan(
            id = o.optInt("id"),
            name = o.optString("name", "Free"),
            price = o.optDouble("price", 0.0),
            currency = o.optString("currency", "INR"),
            period = o.optString("period", "month"),
            maxUsers = o.intOrNull("max_users"),
            maxLeads = o.intOrNull("max_leads"),
            maxSheets = o.intOrNull("max_sheets"),
            expiresAt = o.longOrNull("expires_at"),
        )
    }
}
