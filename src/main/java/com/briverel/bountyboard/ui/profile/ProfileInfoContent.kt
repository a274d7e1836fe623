/*
 * Returns, rather than draws, the account section of a profile card: a composable lambda capturing
 * the user and palette, which the caller invokes to show a label, the email and role badges.
 */
package com.briverel.bountyboard.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.data.model.User
import com.briverel.bountyboard.ui.components.BBBadge
import com.briverel.bountyboard.ui.components.SectionLabel
import com.briverel.bountyboard.ui.theme.BBPalette

/**
 * Account info card body: email plus role badges (admin / consultant /
 * developer).
 */
@Composable
internal fun ProfileInfoContent(
    user: User,
    palette: BBPalette,
): @Composable () -> Unit = @Composable {
    // Left-aligned stack with 10dp gaps between the label, the email and the badge row.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("Account")
        Text(
            text = user.email,
            style = MaterialTheme.typography.bodyLarge,
            color = palette.text,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each role flag is checked on its own, so zero to three badges appear in the fixed
            // order Admin, Consultant, Developer; a user with no roles gets an empty row that
            // still takes its 10dp gap.
            if (user.roles.admin) BBBadge("Admin", color = palette.accent)
            if (user.roles.consultant) BBBadge("Consultant", color = palette.ok)
            if (user.roles.developer) BBBadge("Developer", color = palette.muted)
        }
    }
}
