package com.briverel.bountyboard.ui.task

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.briverel.bountyboard.ui.components.RichText
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.util.htmlToPlain

@Composable
fun TaskDescription(description: String) {
    val p = BB.colors
    // Descriptions may arrive as HTML from the ticketing system; they are shown as plain text with
    // tappable links.
    RichText(description.htmlToPlain(), p.text, p.accent, MaterialTheme.typography.bodyMedium)
}
