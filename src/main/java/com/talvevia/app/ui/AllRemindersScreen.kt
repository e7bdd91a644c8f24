package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel

/** All reminders (Screen.Reminders): the reminders list under a back button. */
@Composable
fun AllRemindersScreen(vm: AppViewModel) {
    BackHandler { vm.pop() }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        IconButton(onClick = { vm.pop() }, modifier = Modifier.padding(start = 8.dp, top = 8.dp)) { Back() }
        RemindersTab(vm)
    }
}
