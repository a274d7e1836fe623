/*
 * Shows a task's comments as rows of avatar, author name, age and body, then an "Add comment"
 * button. Names and avatars come from the view model by author id. Ages go through relativeTime,
 * and bodies go through RichText in the palette's text and accent colours. The button only calls
 * onComment, so the caller decides what adding a comment means.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.MutedBody
import com.briverel.bountyboard.ui.components.RichText
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.util.relativeTime

@Composable
fun CommentList(task: Task, palette: BBPalette, model: TaskDetailViewModel, onComment: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null comment list counts as empty, so the placeholder shows and the button still
        // follows.
        val comments = task.comments.orEmpty()
        // Only the empty case gets a line of text; with comments present, the rows come straight
        // before the button.
        if (comments.isEmpty()) MutedBody("No comments yet.")
        // Rows follow the list's own order, with no sorting here.
        comments.forEach { c ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // nameFor is looked up twice per comment, here for the avatar and again for the
                // heading text below.
                BBAvatar(model.nameFor(c.authorId), model.avatarFor(c.authorId), size = 28.dp)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(model.nameFor(c.authorId), style = MaterialTheme.typography.titleSmall, color = palette.text)
                        // relativeTime gives "" for a null time and returns text it can't parse as
                        // written.
                        Text(relativeTime(c.at), style = MaterialTheme.typography.labelSmall, color = palette.muted)
                    }
                    RichText(c.body, palette.text, palette.accent, MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Shown after the rows whether or not any comment exists.
        BBButton("Add comment", onComment, style = BBButtonStyle.Ghost, small = true)
    }
}
