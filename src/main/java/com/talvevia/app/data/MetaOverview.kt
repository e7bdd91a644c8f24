/*
 * Parses one JSON response into lists of accounts, pages and forms, then answers lookups over
 * those lists.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** Meta accounts, pages and forms in one overview. */
data class MetaOverview(
    val configured: Boolean,
    val accounts: List<MetaAccount>,
    val pages: List<MetaPage>,
    val forms: List<MetaForm>,
) {
    val account: MetaAccount? get() = accounts.firstOrNull()
    /**
     * False when the accounts list is empty, because the null-safe comparison with true rejects
     * null.
     */
    val connected: Boolean get() = account?.connected == true

    /**
     * Returns an empty list when no form has this projectId.
     */
    fun formsOf(projectId: Int): List<MetaForm> = forms.filter { it.projectId == projectId }

    companion object {
        /**
         * configured defaults to true when the key is absent.
         */
        fun from(o: JSONObject) = MetaOverview(
            configured = o.optBoolean("configured", true),
            accounts = o.optJSONArray("accounts").objects { MetaAccount.from(it) },
            pages = o.optJSONArray("pages").objects { MetaPage.from(it) },
            forms = o.optJSONArray("forms").objects { MetaForm.from(it) },
        )
    }
}
