/*
 * Lists a task's attachments, then its links, each handed to LinkRow with an icon, a label and a
 * click action that opens a URI through the UriHandler.
 */
package com.briverel.bountyboard.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Task

class TaskAttachmentsAndLinks(
    private val task: Task,
    private val container: AppContainer,
    private val uriHandler: UriHandler,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null attachments list adds no rows; an unnamed attachment is labelled
            // "Attachment", and one with neither URL nor file id opens nothing when clicked.
            task.attachments?.forEach { att ->
                LinkRow(Icons.Outlined.AttachFile, att.name ?: "Attachment") {
                    // Prefer the direct URL; otherwise resolve the stored file id.
                    (att.url ?: att.fileId?.let { container.fileUrl(it) })?.let { uriHandler.openUri(it) }
                }
            }
            // A null links list adds no rows; each link string is both the label and the opened
            // URI.
            task.links?.forEach { url ->
                LinkRow(Icons.Outlined.Link, url) { uriHandler.openUri(url) }
            }
        }
    }
}
