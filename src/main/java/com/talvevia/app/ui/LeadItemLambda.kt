package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project

class LeadItemLambda(private val items: List<Lead>,
    private val vm: AppViewModel, private val project: Project?) : @Composable (LazyItemScope,
    Int) -> Unit {
  @Composable
  override operator fun invoke(`$this$items`: LazyItemScope, index: Int) {
      val ld = items[index]
      val cc = vm.countryCode
      // The project label appears only with no project chosen and more than one project to tell
      // apart.
      val show = project == null && vm.projects.size > 1
      // The appear index comes from vm.leads, not items, so it is -1 when this lead is absent from
      // vm.leads.
      LeadCard(lead = ld, countryCode = cc, showProject = show, modifier = appear(with(`$this$items`) { Modifier.animateItem() }, vm.leads.indexOf(ld)), selected = ld.id in vm.selected, selecting = vm.selecting, onLongPress = { vm.startSelect(ld.id) }, onCalled = {
              vm.callStarted(ld)
          }, onWhatsApp = {
              vm.whatsappSent(ld)
          }, onClick = {
              if (vm.selecting) vm.toggleSelect(ld.id) else vm.openLead(ld.id)
          })
  }
}
