/*
 * Drives MessagesAdapterV2 inside a real RecyclerView under Robolectric. It checks that rows split
 * by sender into own and other view types, that other people's rows show the sender's name, and
 * that an attachment row's download button passes the message's id, path and filename to the
 * listener. No window runs here, so the list is measured and laid out by hand. Each layout binds
 * the visible holders, so after updateItemById the list must be laid out again before the button's
 * new label can be read.
 */
package pt.norvatra.companyplus.adapters

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.chat.ChatType
import pt.norvatra.companyplus.ws.model.chat.Member
import pt.norvatra.companyplus.ws.model.chat.Message

@RunWith(RobolectricTestRunner::class)
class MessagesAdapterV2Test {

    @Test
    fun ownAndOthersRowsAndTheDownloadButtonReportsTheMessageId() {
        // The adapter compares each message's senderUId with this id to pick the view type.
        // Message 1 (sender 7) becomes an own row, and messages 2 and 3 (sender 9) become other
        // rows.
        CompanyPlus.instance.baseUserDetails = UserDetails(id = "7")
        val messages = listOf(
            Message(id = 1, senderUId = 7, time = "2024-01-02 10:00:00", remark = "Ol\\u00e1"),
            Message(id = 2, senderUId = 9, time = "2024-01-02 10:01:00", remark = "Bom dia"),
            Message(id = 3, senderUId = 9, time = "2024-01-02 10:02:00", remark = "", elementType = "pdf",
                attachPath = "/files/chat/3/report.pdf", attachFilename = "report.pdf")
        )
        // Members map sender ids to display names; row 1's sender label is looked up here by id 9.
        val members = arrayListOf(Member("7", "Eu", null), Member("9", "Marta Sousa", null))
        // Records each listener call in order. The first value is expected to be the message id 3,
        // not the adapter position 2.
        val downloads = mutableListOf<Triple<Int, String, String>>()
        val adapter = MessagesAdapterV2(messages, members, object : MessageAdapterListener {
            override fun onBtnDownloadClicked(pos: Int, attachPath: String, attachFilename: String) {
                downloads += Triple(pos, attachPath, attachFilename)
            }
        }, ChatType.GROUP_CHAT)
        // Wraps the context in the app theme, so the inflated row layouts resolve against it.
        val list = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        fun relayout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        relayout()
        // The !! fails the test if the position has no bound holder, for example when relayout was
        // skipped after a change.
        fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

        assertEquals(listOf(MessagesAdapterV2.OWN_MESSAGE, MessagesAdapterV2.OTHER_MESSAGE, MessagesAdapterV2.OTHER_MESSAGE),
            (0..2).map { adapter.getItemViewType(it) })
        // Own rows carry no sender; the text is decoded for display.
        assertNull(row(0).findViewById<View>(R.id.tvSender))
        // The remark holds the escape as literal text, so this passes only if the adapter decodes
        // it before display.
        assertEquals("Olá", row(0).findViewById<TextView>(R.id.tvMessage).text.toString())
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.attachmentLayout).visibility)
        assertEquals("Marta Sousa", row(1).findViewById<TextView>(R.id.tvSender).text.toString())
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.tvSender).visibility)

        assertEquals(View.VISIBLE, row(2).findViewById<View>(R.id.attachmentLayout).visibility)
        assertEquals("report.pdf", row(2).findViewById<TextView>(R.id.tvAttachmentName).text.toString())
        val download = row(2).findViewById<Button>(R.id.btnDownload)
        assertEquals("Transferir", download.text.toString())
        download.performClick()
        assertEquals(listOf(Triple(3, "/files/chat/3/report.pdf", "report.pdf")), downloads)

        // updateItemById takes the message id, not the position. The label changes only once the
        // next layout rebinds row 2.
        adapter.updateItemById(3)
        relayout()
        assertEquals("Transferido", row(2).findViewById<Button>(R.id.btnDownload).text.toString())
    }
}
