package com.talvevia.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvevia.app.data.CapiDataset
import com.talvevia.app.data.CapiQuick
import com.talvevia.app.data.CapiStatus
import com.talvevia.app.data.MetaForm
import com.talvevia.app.data.MetaPageForm

private fun capiToggleValue(state: MutableState<Boolean>) = state.value

private fun setCapiToggleValue(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// The last argument is true only when the toggle is on and some entries are still unset.
private fun invokeCapiDataset(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    dataset: CapiDataset,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(dataset.id, dataset.name, false, null, capiToggleValue(setOthers) && status.othersUnset > 0)

/**
 * Passes no dataset id or name and sets the third argument to true. The fourth is the first value
 * of the first ad account, or null when adAccounts is empty. The last argument follows the same
 * toggle rule as invokeCapiDataset.
 */
private fun invokeCapiQuick(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    q: CapiQuick,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(null, null, true, q.adAccounts.firstOrNull()?.first, capiToggleValue(setOthers) && status.othersUnset > 0)

/**
 * Every argument is null or false except the last, which follows the same toggle rule.
 */
private fun invokeCapiWithoutAccount(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(null, null, false, null, capiToggleValue(setOthers) && status.othersUnset > 0)

private fun setFacebookString(state: MutableState<String>, value: String) { state.value = value }

private fun setFacebookForm(state: MutableState<MetaForm?>, value: MetaForm?) { state.value = value }

private fun setFacebookPageForm(state: MutableState<MetaPageForm?>, value: MetaPageForm?) { state.value = value }

private fun setFormDialogInt(state: MutableIntState, value: Int) { state.intValue = value }
