package pt.norvatra.companyplus.activities.chat

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import com.wdullaer.swipeactionadapter.SwipeActionAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.ws.model.chat.Chat

@RunWith(RobolectricTestRunner::class)
class ChatsActivityTest {

    private fun titles(list: ListView): List<String?> =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as Chat).title }

    /** Drags the row of [title] to the right by [fraction] of its width, with touch events on the list. */
    private fun swipeRight(list: ListView, title: String, fraction: Float) {
        val row = list.getChildAt(titles(list).indexOf(title) - list.firstVisiblePosition)
        val y = row.top + row.height / 2f
        val x = 10f
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            val dx = row.width * fraction * minOf(i, 2) / 2
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, x + dx, y, 0))
        }
    }

    @Test
    fun farRightSwipeArchivesAndReactivatesButNotADriversRequest() {
        StubHarness.signIn("1")
        val activity = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        val list = activity.listView
        StubHarness.waitFor { list.adapter is SwipeActionAdapter && list.childCount == 2 }
        assertEquals(listOf("Encomenda 1001", "Pedido de motorista"), titles(list))
        assertEquals(activity.getString(R.string.chats_active), activity.appBarView.tvTitle.text.toString())

        // A far swipe archives the chat and the list reloads without it.
        swipeRight(list, "Encomenda 1001", 0.8f)
        StubHarness.waitFor { list.adapter.count == 1 }
        assertEquals(activity.getString(R.string.archived_chat) + " Encomenda 1001", ShadowToast.getTextOfLatestToast())
        assertEquals("2", activity.archivesNum.text.toString())

        swipeRight(list, "Pedido de motorista", 0.8f)
        assertEquals(activity.getString(R.string.cannot_archived_chat_error), ShadowToast.getTextOfLatestToast())

        activity.btnArchiveView.performClick()
        assertEquals(activity.getString(R.string.chats_archived), activity.appBarView.tvTitle.text.toString())
        StubHarness.waitFor { list.childCount == 2 }
        assertEquals(listOf("Encomenda 1001", "Equipa Centro"), titles(list))
        swipeRight(list, "Equipa Centro", 0.8f)
        StubHarness.waitFor { list.adapter.count == 1 && list.childCount == 1 }
        assertEquals(activity.getString(R.string.activated_chat) + " Equipa Centro", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Encomenda 1001"), titles(list))
    }
}
