/*
 * Holds one dataset entry: its id, display name and ad account.
 */
package com.talvevia.app.data

data class CapiDataset(val id: String, val name: String, val adAccount: String)
