/*
 * Parses one JSON object into a quick summary that combines the full status, read from the same
 * object, with a turned-on count, a needs value and lists of datasets and ad accounts.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class CapiQuick(
    val status: CapiStatus,
    val turnedOn: Int,
    val needs: String?,
    val datasets: List<CapiDataset>,
    val adAccounts: List<Pair<String, String>>
) {
    companion object {
        fun from(o: JSONObject): CapiQuick = CapiQuick(
            status = CapiStatus.from(o),
            turnedOn = o.optInt("turned_on"),
            needs = o.str("needs"),
            datasets = o.optJSONArray("datasets").objects {
                // getString throws JSONException when an entry lacks an id, while a missing name
                // or ad_account becomes an empty string.
                CapiDataset(it.getString("id"), it.optString("name"), it.optString("ad_account"))
            },
            adAccounts = o.optJSONArray("ad_accounts").objects {
                it.getString("id") to it.optString("name")
            }
        )
    }
}
