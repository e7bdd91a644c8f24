/*
 * Lists routing candidates as rows, each with an avatar, name, role badge and checkbox, and
 * toggles each user's id in a shared set of chosen ids. Tapping a row and ticking its checkbox run
 * the same toggle, so either one adds a missing id or removes a present one. The set lives in the
 * caller's MutableState. Each toggle assigns a new set built with + or - rather than changing the
 * set in place.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.User

// The people routing can pick from, each with a checkbox; shown while routing is on.
@Composable
internal fun AnimatedVisibilityScope.LeadRoutingSectionContent(
    people: List<User>,
    chosen: MutableState<Set<Int>>,
) {
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The hint replaces the rows only because forEach below draws nothing for an empty
                // list.
                if (people.isEmpty()) Text("Nobody has access yet. Add them in Team.", style = MaterialTheme.typography.bodyMedium, color = Palette.muted)
                people.forEach { user ->
                    val on = user.id in chosen.value

                    // The row toggle flips membership using `on`. With chosen {3, 7}, tapping user
                    // 7 gives {3}, and tapping user 5 gives {3, 7, 5}.
                    Row(Modifier.fillMaxWidth().clip(buttonShape).bounceClick { chosen.value = if (on) chosen.value - user.id else chosen.value + user.id }.padding(horizontal = 4.dp, vertical = 6.dp).testTag("route_person_${user.id}"), verticalAlignment = Alignment.CenterVertically) {
                        // The avatar glows only while the user's id is in the chosen set.
                        Avatar(user.name, size = 34.dp, glow = on)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the name the leftover width and pushes the badge and
                        // checkbox to the end. A long name is cut to one line with an ellipsis.
                        Text(user.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        RoleBadge(user.roleInfo)
                        // The checkbox ignores the boolean it receives and flips by `on`, which
                        // matches the row tap.
                        Checkbox(checked = on, onCheckedChange = { chosen.value = if (on) chosen.value - user.id else chosen.value + user.id }, colors = CheckboxDefaults.colors(checkedColor = Palette.black, uncheckedColor = Palette.faint, checkmarkColor = Palette.white))
                    }
                }
            }
}
