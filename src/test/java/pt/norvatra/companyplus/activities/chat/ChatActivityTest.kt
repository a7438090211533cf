/*
 * Robolectric tests that drive ChatActivity against the StubHarness server: input visibility,
 * reloads, sending text, attachments, GIFs, downloads and send failures. Each test signs a user
 * in, then calls open(), which starts the activity for one chat id and waits on a predicate.
 * Results are checked on the screen and also by reading the chat back through ApiUtils, so the
 * tests confirm what actually reached the server. Tests stand in for outside apps and services:
 * they answer activity-for-result intents with shadow results, and they do DownloadManager's job
 * themselves.
 */
package pt.norvatra.companyplus.activities.chat

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.adapters.MessagesAdapterV2
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.chat.Message

/**
 * NATIVE graphics mode makes Bitmap.compress and BitmapFactory really encode and decode, which
 * png() and the JPEG size checks rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatActivityTest {

    /**
     * By default a chat counts as loaded once its adapter is set; a chat that never loads needs a
     * different predicate, such as the toast used for chat "99".
     */
    private fun open(chatId: String, loaded: (ChatActivity) -> Boolean = { it.recyclerView.adapter != null }): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra(ChatActivity.KEY_CHAT_ID, chatId)
        val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        StubHarness.waitFor { loaded(activity) }
        return activity
    }

    /**
     * Opens the GIF picker, idles the looper so the dialog fragment shows, waits for its two stub
     * results, then clicks the given row.
     */
    private fun pickGif(activity: ChatActivity, position: Int) {
        activity.chatInput.btnGif.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val gifs = activity.giphyDialogFragment!!.requireView() as ListView
        StubHarness.waitFor { gifs.adapter.count == 2 }
        gifs.performItemClick(null, position, position.toLong())
    }

    private fun count(activity: ChatActivity) = activity.recyclerView.adapter!!.itemCount

    /** The chat as the stub now holds it, read through the app's own call. */
    private fun messages(chatId: String = "1"): List<Message> = ApiUtils.get()!!.getChat(chatId).execute().body()!!.data!!.chat!!.messages!!

    /** A message written from elsewhere (another device of the same user). */
    private fun sendElsewhere(text: String) = ApiUtils.get()!!.sendMsg("1", Message(senderUId = 1, time = "2026-12-17 10:00:00", remark = text)).execute()

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG; PNG is lossless, so the quality
     * argument of 100 has no effect.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Idles the looper so the pending snackbar is shown before its text view is looked up.
     */
    private fun snackbarText(activity: Activity): String {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
    }

    /** The input shows only when the user's own side is active: the sender's state for the sender, else the receiver's. */
    @Test
    fun inputOnlyWhenTheUsersSideIsActive() {
        StubHarness.signIn("1")
        // Chat 1: the user is the receiver and active there, while chat 2 the user created and archived.
        val receiving = open("1")
        assertEquals("Encomenda 1001", receiving.appBarView.tvTitle.text.toString())
        assertEquals(View.VISIBLE, receiving.chatInput.visibility)
        // In chat 2 the user is the sender and that side is archived, so the input is hidden.
        assertEquals(View.GONE, open("2").chatInput.visibility)
    }

    @Test
    fun messagesReloadOnPullToRefreshAndEveryMinute() {
        StubHarness.signIn("1")
        val activity = open("1")
        assertEquals(3, count(activity))
        // The others' messages on one side, the user's own on the other.
        val (own, other) = MessagesAdapterV2.OWN_MESSAGE to MessagesAdapterV2.OTHER_MESSAGE
        // Chat 1 holds three seeded messages, and only the middle one is the user's own.
        assertEquals(listOf(other, own, other), (0..2).map { activity.recyclerView.adapter!!.getItemViewType(it) })

        // Added on the server only, so the list grows only after a reload.
        sendElsewhere("Pull")
        val list = activity.recyclerView
        val t = SystemClock.uptimeMillis()
        // A downward drag at the list's horizontal centre: DOWN at y 10, MOVEs to 60, 400 and 800,
        // UP at 800, 16 ms apart. It travels far enough that release starts the refresh, as the
        // next assertion checks.
        for ((i, y) in listOf(10f, 60f, 400f, 800f, 800f).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, list.width / 2f, y, 0))
        }
        assertTrue(activity.refresh.isRefreshing)
        // Robolectric draws no frames, so the spinner's animation never reaches the view's end callback, which calls
        // the listener: call it as the last frame would.
        val spinner = SwipeRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(activity.refresh)
        // Calls the spinner view's onAnimationEnd, which in turn triggers the refresh listener's
        // reload.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        StubHarness.waitFor { count(activity) == 4 }
        // The spinner stops once the reload has finished.
        assertFalse(activity.refresh.isRefreshing)

        sendElsewhere("Minuto")
        // Runs the main looper's delayed tasks that come due within 60 seconds, which include the
        // timed reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        StubHarness.waitFor { count(activity) == 5 }
    }

    @Test
    fun sendTextListsIt() {
        StubHarness.signIn("1")
        val activity = open("1")
        activity.chatInput.etInput.setText("Obrigada, até amanhã")
        activity.chatInput.btnSend.performClick()
        StubHarness.waitFor { count(activity) == 4 }
        assertEquals("Obrigada, até amanhã", messages().last().remark)
        assertEquals(1, messages().last().senderUId)
        // The input is cleared after a successful send.
        assertEquals("", activity.chatInput.etInput.text.toString())
    }

    @Test
    fun attachFromCameraGalleryAndDocument() {
        StubHarness.signIn("1")
        val app = RuntimeEnvironment.getApplication()
        StubHarness.deviceStorage()
        val activity = open("1")
        val shadow = shadowOf(activity)

        // Camera: a camera app takes the picture into the file the app names.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a camera handler for ACTION_IMAGE_CAPTURE; together with the granted CAMERA
        // permission, this lets the camera button start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } })
        activity.chatInput.btnCamera.performClick()
        // EXTRA_OUTPUT names where the picture must go; the test writes the file into
        // filesDir/.temp under that Uri's last segment.
        val camera = shadow.nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, ".temp/" + output.lastPathSegment).writeBytes(png(2160, 1440))
        // The result carries no data, as with a camera that writes to EXTRA_OUTPUT.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null)
        StubHarness.waitFor { count(activity) == 4 }
        // Sent processed: a JPEG 1080 px wide.
        val bytes = URL(getUrlWith(CompanyPlus.instance.mBaseUrl, messages().last().attachPath)).readBytes()
        // inJustDecodeBounds reads only the size and MIME type, not the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // 2160×1440 scaled to 1080 wide keeps the 3:2 ratio, giving 720 high.
        assertEquals(1080 to 720, bounds.outWidth to bounds.outHeight)
        assertEquals("image/jpeg", bounds.outMimeType)

        // Gallery and documents: the picker hands back a content Uri (its last segment stands for the display name),
        // or a file Uri.
        fun pick(button: View, uri: Uri, content: ByteArray?) {
            // A content Uri gets a registered stream; a file Uri (content null) is read from disk.
            if (content != null) shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(content))
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val picker = shadow.nextStartedActivityForResult
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick(activity.chatInput.btnGallery, Uri.parse("content://media/external/images/media/praia.png"), png(800, 600))
        StubHarness.waitFor { count(activity) == 5 }
        // A gallery PNG is sent as JPEG, and the display name's extension becomes .jpg: praia.png
        // gives praia.jpg.
        assertEquals(listOf("jpg", "praia.jpg"), messages().last().let { listOf(it.elementType, it.remark) })
        // A picture picked as a file is sent from a copy: the user's own file stays.
        val picture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "praia_2026.png")
        picture.parentFile!!.mkdirs()
        picture.writeBytes(png(800, 600))
        pick(activity.chatInput.btnGallery, Uri.fromFile(picture), null)
        StubHarness.waitFor { count(activity) == 6 }
        assertEquals("praia_2026.jpg", messages().last().remark)
        // The original file still exists after sending.
        assertTrue(picture.exists())

        // A document is sent unchanged, and its type is taken from the .pdf extension.
        pick(activity.chatInput.btnDocument, Uri.parse("content://com.example.docs/relatorio.pdf"), "%PDF-1.4 relatório".toByteArray())
        StubHarness.waitFor { count(activity) == 7 }
        val document = messages().last()
        assertEquals("pdf", document.elementType)
        assertEquals("%PDF-1.4 relatório", URL(getUrlWith(CompanyPlus.instance.mBaseUrl, document.attachPath)).readText())

        // Over 25 MB a document is refused with the limit, and nothing is sent.
        pick(activity.chatInput.btnDocument, Uri.parse("content://com.example.docs/grande.pdf"), ByteArray(25 * 1024 * 1024 + 1))
        // 25 × 1024 × 1024 + 1 bytes is one byte over 25 MiB, so a snackbar states the limit of 25
        // and the message count stays at 7.
        assertEquals(app.getString(R.string.attachment_file_size_error, 25), snackbarText(activity))
        assertEquals(7, messages().size)
    }

    @Test
    fun gifFromThePickerIsSentAndListed() {
        StubHarness.signIn("1")
        val activity = open("1")
        pickGif(activity, 1)
        StubHarness.waitFor { count(activity) == 4 }
        // The picker closes once the server has answered.
        assertEquals(null, activity.giphyDialogFragment)
        val gif = messages().last()
        assertEquals(listOf("gif", "Bom trabalho"), listOf(gif.elementType, gif.remark))
        // The stored attachment starts with the GIF signature bytes.
        assertTrue(URL(getUrlWith(CompanyPlus.instance.mBaseUrl, gif.attachPath)).readBytes().copyOf(3).contentEquals("GIF".toByteArray()))
    }

    @Test
    fun downloadSavesToDownloadsOffersToOpenAndMarksTheRow() {
        StubHarness.signIn("1")
        StubHarness.deviceStorage()
        val activity = open("1")
        val list = activity.recyclerView
        // Row 2 must be bound before its download button can be clicked.
        StubHarness.waitFor { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.btnDownload).performClick()

        // The download service's part: fetch the request's URL into its destination, then announce it.
        val manager = activity.getSystemService(DownloadManager::class.java)
        // Only one download has been enqueued, so the first row of the query gives its id.
        val id = manager.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndex(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(manager).getRequest(id)
        val destination = File(shadowOf(request).destination.path!!)
        assertEquals("fatura_1001.pdf", destination.name)
        // Plays the download service: the test fetches the request's URL into the destination
        // file.
        destination.writeBytes(URL(shadowOf(request).uri.toString()).readBytes())
        // The activity reacts to the DOWNLOAD_COMPLETE broadcast for this id.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

        assertEquals("Download fatura_1001.pdf completed", snackbarText(activity))
        // The row's download button now reads "Transferido".
        StubHarness.waitFor { list.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<TextView>(R.id.btnDownload)?.text.toString() == "Transferido" }
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The snackbar action opens the file through the app's provider Uri, under downloads/.
        assertEquals("content://pt.norvatra.companyplus.provider/downloads/fatura_1001.pdf", view.data.toString())
    }

    @Test
    fun failedSendsShowTheServersMessageOrTheFailureText() {
        StubHarness.signIn("1")
        val activity = open("1")
        // Archived elsewhere meanwhile: the server refuses with its message.
        ApiUtils.get()!!.archiveChat("1").execute()
        activity.chatInput.etInput.setText("Ainda aí?")
        activity.chatInput.btnSend.performClick()
        StubHarness.waitFor { ShadowToast.getTextOfLatestToast() == "A conversa está arquivada." }
        pickGif(activity, 0)
        StubHarness.waitFor { activity.giphyDialogFragment == null }
        // A refused GIF closes the picker and shows the message in a snackbar, not a toast.
        assertEquals("A conversa está arquivada.", snackbarText(activity))

        // A chat gone from the server: its answer carries no message the app reads, so the failure text shows.
        val gone = open("99") { ShadowToast.getTextOfLatestToast() == "Conversa não encontrada." }
        gone.chatInput.etInput.setText("Olá")
        gone.chatInput.btnSend.performClick()
        // This failure gives no message the app reads, so the generic send error is shown.
        StubHarness.waitFor { ShadowToast.getTextOfLatestToast() == gone.getString(R.string.send_message_error) }
    }
}
