package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.data.model.ClaimRequest
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.util.relativeTime

@Composable
fun ClaimRequestList(
    claims: List<ClaimRequest>,
    palette: BBPalette,
    isCons: Boolean,
    task: Task,
    onOpenProfile: (String) -> Unit,
    myId: String?,
    model: TaskDetailViewModel,
) {
    // Claims can be decided only while the task is still open for claiming.
    val canDecide = isCons && task.status in listOf("published", "claim_requested")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        claims.forEach { c ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val you = if (c.developerId == myId) " (you)" else ""
                    Text(
                        model.nameFor(c.developerId) + you,
                        modifier = Modifier.clickable { onOpenProfile(c.developerId) },
                        style = MaterialTheme.typography.bodyMedium,
                        color = palette.accent,
                    )
                    Text(relativeTime(c.at), style = MaterialTheme.typography.labelSmall, color = palette.muted)
                }
                c.note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = palette.text)
                }
                if (canDecide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BBButton("Approve", { model.approveClaim(c.developerId) }, style = BBButtonStyle.Primary, small = true)
                        BBButton("Decline", { model.declineClaim(c.developerId) }, style = BBButtonStyle.Ghost, small = true)
                    }
                }
            }
        }
    }
}
