package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvevia.app.data.MetaPageForm

/** [PageFormRow] rows for the list of forms. */
internal fun FacebookSheetFormsContent(
    forms: List<MetaPageForm>,
    projectId: Int,
    busy: Boolean,
    addingState: MutableState<MetaPageForm?>,
): @Composable ColumnScope.() -> Unit = {
    forms.forEach { form ->
        // remember per form: the same lambda across recompositions.
        val onAdd = remember(form) { { addingState.value = form } }
        // Every row shares the same busy flag; onAdd only records the tapped form in addingState.
        PageFormRow(form, projectId, busy, onAdd)
    }
}
