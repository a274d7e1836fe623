/*
 * Tests messaging as usr_dev: the conversation list, reading and sending in cnv_1, attachments,
 * and messages pushed over the live socket. PickedFiles and pickFile answer the GetContent intent
 * the screen launches. They return a content uri whose display name and type come from its path,
 * with its bytes registered on the shadow resolver. awaitLiveSocket waits until a broadcast from
 * the stub reaches the app, so a message the server sends afterwards can travel over the socket.
 * Results are read back from the stub's store under its lock and from its log of requests.
 */
package com.briverel.bountyboard

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.briverel.bountyboard.ui.nav.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Stands in for the documents a system picker returns: a name, and a type from the name's extension. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The type comes from the path's extension: ".png" gives image/png and anything else gives
     * text/plain, so "notes.txt" is text/plain.
     */
    override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".png")) "image/png" else "text/plain"
    /**
     * Ignores the projection and selection and returns one row whose DISPLAY_NAME is the uri's
     * last path segment.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are not supported: insert returns null and update and delete return 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/**
 * Answers the GetContent launch the screen just made, as the system picker would, with a
 * content:// uri named [name] that holds [bytes] (null: one the provider cannot open).
 */
fun AppTestBase.pickFile(name: String, bytes: ByteArray?) {
    // The file name becomes the last path segment, which the provider reports as the display name.
    val uri = Uri.parse("content://bbtest.picked/$name")
    // Registers the provider under the authority used in the uri.
    Robolectric.setupContentProvider(PickedFiles::class.java, "bbtest.picked")
    compose.runOnUiThread {
        // A stream is registered only when bytes are given; with null the uri has no content to
        // read.
        bytes?.let { shadowOf(compose.activity.contentResolver).registerInputStream(uri, it.inputStream()) }
        val shadow = shadowOf(compose.activity)
        // The intent the screen started for a result, which must be a GetContent request.
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        // Delivers RESULT_OK with the uri as the data, the way the system picker replies.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** Returns once the stub has registered the app's live socket: a frame sent to every socket comes back. */
fun AppTestBase.awaitLiveSocket() {
    // Subscribes for the first board event before probing starts, so an event sent during the
    // polling is not missed.
    val probe = CoroutineScope(Dispatchers.IO).async { container.live.boardEvents.first() }
    waitUntilState {
        // Each round broadcasts a task.updated event for tsk_102. The probe finishes only once the
        // app's socket is registered and an event reaches it.
        synchronized(stub.store.lock) { stub.store.boardEvent("task.updated", stub.store.tasks.getValue("tsk_102")) }
        // A short pause between rounds, so the broadcasts do not run back to back.
        Thread.sleep(20)
        probe.isCompleted
    }
}

class MessagingTest : AppTestBase() {
    override val signInAs = "dev@bb.test" to "dev12345"

    /**
     * Shorthand for the stub's store; callers still take its lock themselves.
     */
    private val store get() = stub.store

    /**
     * Unread messages in cnv_1 for usr_dev, counted under the lock.
     */
    private fun unreadInCnv1() = synchronized(store.lock) { store.unreadIn(store.conversations.getValue("cnv_1"), "usr_dev") }

    private fun openCnv1() {
        // The deep link opens the conversation route directly, without going through the list.
        container.setDeepLink(Routes.conversation("cnv_1"))
        waitFor("Hi Dana, could you look at the webhook task?")
    }

    @Test
    fun messagesListShowsUnreadCountsAndSearchStartsADirectMessage() {
        container.setDeepLink(Routes.MESSAGES)
        waitFor("Casey Consultant")
        // The conversation with one unread message shows a "1 NEW" badge.
        waitFor("1 NEW")

        compose.onNode(hasSetTextAction()).performTextInput("Eli")
        waitFor("Eli Engineer").performClick()

        waitUntilState {
            // Compared as sets, so the order of participants does not matter: there must be a dm
            // with exactly usr_dev and usr_dev2.
            synchronized(store.lock) { store.conversations.values.any { it.kind == "dm" && it.participantIds.toSet() == setOf("usr_dev", "usr_dev2") } }
        }
        // The new, empty conversation opens with its composer.
        waitFor("Conversation")
        compose.onNodeWithContentDescription("Attach").assertExists()
    }

    @Test
    fun conversationShowsSenderNamesMarksReadAndSendsAMessage() {
        // The seeded data starts with one unread message in cnv_1.
        assertEquals(1, unreadInCnv1())
        openCnv1()
        waitFor("Casey Consultant")
        waitFor("Sure, I'll request it today.")
        // Opening the conversation marks it read on the server.
        waitUntilState { unreadInCnv1() == 0 }

        // The spaces around the text check that the stored body is trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  On it now  ")
        compose.onNodeWithContentDescription("Send").performClick()
        // The draft clears once the message is sent and the thread reloaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("On it now", substring = true)).fetchSemanticsNodes().isEmpty() }
        waitFor("On it now")
        synchronized(store.lock) {
            val last = store.messages.last()
            assertEquals("cnv_1" to "usr_dev", last.conversationId to last.senderId)
            assertEquals("On it now", last.body)
        }
    }

    @Test
    fun blankMessageIsNotSent() {
        openCnv1()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // The button is disabled when the text is only whitespace. The request count below shows
        // that the click sent nothing.
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled().performClick()
        // Had the blank one gone out, its request would reach the stub before this message's.
        compose.onNode(hasSetTextAction()).performTextReplacement("Real one")
        compose.onNodeWithContentDescription("Send").performClick()
        waitUntilState { synchronized(store.lock) { store.messages.last().body == "Real one" } }
        // Exactly one POST to the messages endpoint, the one for "Real one".
        assertEquals(1, stub.requests.count { it == "POST /api/v1/conversations/cnv_1/messages" })
    }

    @Test
    fun attachedFileIsUploadedAndSentWithTheMessage() {
        openCnv1()
        // A file that cannot be opened is dropped, and nothing is staged.
        compose.onNodeWithContentDescription("Attach").performClick()
        // Null bytes make this first pick unreadable, so nothing is staged from it.
        pickFile("gone.txt", null)
        compose.onNodeWithContentDescription("Attach").performClick()
        pickFile("notes.txt", "release notes".toByteArray())
        // Staged under the composer once uploaded; sendable without text.
        waitFor("notes.txt")
        compose.onNodeWithContentDescription("Send").performClick()

        // Waits until the newest stored message carries an attachment.
        waitUntilState { synchronized(store.lock) { store.messages.last().attachments.isNotEmpty() } }
        synchronized(store.lock) {
            val att = store.messages.last().attachments.single()
            // The name and type come from PickedFiles: the last path segment and text/plain.
            assertEquals("notes.txt" to "text/plain", att.name to att.mimeType)
            // The uploaded bytes are stored under the attachment's fileId.
            assertEquals("release notes", store.files.getValue(att.fileId).bytes.decodeToString())
        }
        // The staged chip is gone and the message bubble shows the file.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().isEmpty() }
        waitFor("notes.txt")
        // The unreadable pick never shows anywhere on the screen.
        assertEquals(0, compose.onAllNodesWithText("gone.txt").fetchSemanticsNodes().size)
    }

    @Test
    fun messageArrivingOnTheLiveSocketAppearsAndIsMarkedRead() {
        openCnv1()
        // The existing message is read first, so the later check of zero is about the new message.
        waitUntilState { unreadInCnv1() == 0 }
        awaitLiveSocket()
        synchronized(store.lock) {
            // The message is sent as usr_cons directly in the store, and it reaches the app over
            // the live socket.
            store.sendMessage(store.user("usr_cons"), store.conversations.getValue("cnv_1"), "The payload spec is in the wiki.", emptyList())
        }
        waitFor("The payload spec is in the wiki.")
        // The open conversation marks the new message read as well.
        waitUntilState { unreadInCnv1() == 0 }
    }
}
