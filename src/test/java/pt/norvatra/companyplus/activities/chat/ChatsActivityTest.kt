/*
 * Robolectric tests for ChatsActivity: the chat list, the empty states of the active and archived
 * views, opening a chat, creating one in NewChatFragment, and archiving or reactivating chats by
 * swiping. Tests sign in different seeded users ("1", "11", "12") to get different sets of chats,
 * and start() waits until the loading spinner is gone. Swipes are made from raw touch events sent
 * to the ListView. Several tests then read the chats back through ApiUtils to confirm what the
 * server now holds.
 */
package pt.norvatra.companyplus.activities.chat

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wdullaer.swipeactionadapter.SwipeActionAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.norvatra.chipslayoutmanager.ChipsLayoutManager
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.adapters.ChatsAdapter
import pt.norvatra.companyplus.fragments.NewChatFragment
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.chat.Chat

@RunWith(RobolectricTestRunner::class)
class ChatsActivityTest {

    /**
     * Casts each adapter item to Chat, so an item of another type throws.
     */
    private fun titles(list: ListView): List<String?> =
        (0 until list.adapter.count).map { (list.adapter.getItem(it) as Chat).title }

    /** Drags the row of [title] to the right by [fraction] of its width, with touch events on the list. */
    private fun swipeRight(list: ListView, title: String, fraction: Float) {
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus firstVisiblePosition; an unknown title gives -1 and a null row.
        val row = list.getChildAt(titles(list).indexOf(title) - list.firstVisiblePosition)
        val y = row.top + row.height / 2f
        val x = 10f
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // The x offset grows over the four events. With width 1000 and fraction 0.8 the
            // offsets are 0, 400, 800 and 800, so the UP comes at the full distance.
            val dx = row.width * fraction * minOf(i, 2) / 2
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, x + dx, y, 0))
        }
    }

    private fun start(): ChatsActivity {
        val activity = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        // spinnerView may be null, and then the wait never ends; it passes only once the spinner
        // exists and is GONE.
        StubHarness.waitFor { activity.spinnerView?.visibility == View.GONE }
        return activity
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsChatsWithLastMessageDateAndAvatarsAndEachViewsEmptyState() {
        val avatars = listOf(R.id.chatImgView, R.id.chatBackImgView, R.id.chatMiddleImgView, R.id.chatAboveImgView)
        // Shows, for each of the four avatar views in order, whether it is visible.
        fun shown(row: View) = avatars.map { row.findViewById<View>(it).visibility == View.VISIBLE }
        StubHarness.signIn("1")
        var activity = start()
        StubHarness.waitFor { activity.listView.childCount == 2 }
        val direct = activity.listView.getChildAt(0)
        assertEquals("Encomenda 1001", text(direct, R.id.chatName))
        // The last message is shown as "sender: text".
        assertEquals("Bruno Costa: Fatura da encomenda", text(direct, R.id.lastMsgInfo))
        // Only the day-of-month part of the date is checked.
        assertTrue(text(direct, R.id.dateTimeTxt).startsWith("10 "))
        // A direct chat shows one avatar, a group up to three stacked ones.
        assertEquals(listOf(true, false, false, false), shown(direct))

        // User "11" has one group chat: the single avatar is hidden and three stacked ones show.
        StubHarness.signIn("11")
        activity = start()
        StubHarness.waitFor { activity.listView.childCount == 1 }
        assertEquals("Carla Dias: Bom dia equipa!", text(activity.listView.getChildAt(0), R.id.lastMsgInfo))
        assertEquals(listOf(false, true, true, true), shown(activity.listView.getChildAt(0)))
        // The toggle switches to the archived view; this user has none, so the status text shows
        // and the list hides.
        activity.btnArchiveView.performClick()
        assertEquals(activity.getString(R.string.no_archived_chats), text(activity.statusLayout, R.id.statusTxt))
        assertEquals(View.GONE, activity.listView.visibility)

        // With no chats at all, neither view nor the toggle.
        StubHarness.signIn("12")
        // User "12" has no chats at all, so even the archive toggle is hidden.
        activity = start()
        assertEquals(View.VISIBLE, activity.statusLayout.visibility)
        assertEquals(activity.getString(R.string.no_chats_info), text(activity.statusLayout, R.id.statusTxt))
        assertEquals(View.GONE, activity.btnArchiveView.visibility)
        assertEquals(View.GONE, activity.listView.visibility)
    }

    /** A group without a member list shows its title's initials in the single avatar. */
    @Test
    fun groupWithoutMembersShowsItsInitialsInTheSingleAvatar() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Builds the adapter directly with one Chat that has no member list. The parent is wrapped
        // in AppTheme so the row's theme attributes resolve.
        val row = ChatsAdapter(arrayListOf(Chat(id = "7", title = "Equipa Norte", total_members = "4")), emptyList())
            .getView(0, null, FrameLayout(ContextThemeWrapper(activity, R.style.AppTheme)))
        activity.setContentView(row)
        val avatar = row.findViewById<CProfileAvatarView>(R.id.chatImgView)
        // The initials are the first letters of the title's two words.
        StubHarness.waitFor { avatar.tvProfileTextView.text.toString() == "EN" }
        assertEquals(View.VISIBLE, avatar.visibility)
    }

    @Test
    fun aRowOpensItsChat() {
        StubHarness.signIn("1")
        val activity = start()
        val list = activity.listView
        StubHarness.waitFor { list.childCount == 2 }
        // The second row opens ChatActivity with its chat id, "3".
        list.performItemClick(list.getChildAt(1), 1, list.adapter.getItemId(1))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component?.className)
        assertEquals("3", started.getStringExtra(ChatActivity.KEY_CHAT_ID))
    }

    @Test
    fun newChatWithRecipientChipsTitleAndMessage() {
        StubHarness.signIn("1")
        val activity = start()
        activity.btnAddNewChat.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.supportFragmentManager.findFragmentByTag(NewChatFragment.TAG_NEW_CHAT_FRAGMENT)!!.requireView()
        val contacts = view.findViewById<ListView>(R.id.listView)
        val chips = view.findViewById<RecyclerView>(R.id.recyclerView)
        fun pick(name: String) {
            // Finds a contact by name; first() throws if no contact matches.
            val position = (0 until contacts.adapter.count).first { contacts.adapter.getItem(it).let { u -> (u as UserDetails).name == name } }
            contacts.performItemClick(null, position, contacts.adapter.getItemId(position))
            // Waits until every chip item has a laid-out child view.
            StubHarness.waitFor { chips.childCount == chips.adapter!!.itemCount }
        }
        // From the dropdown, then by typing part of a name.
        view.findViewById<View>(R.id.btnAction).performClick()
        assertEquals(3, contacts.adapter.count)
        pick("Bruno Costa")
        // The search ignores case: "CARLA" matches exactly one contact.
        view.findViewById<EditText>(R.id.searchTxt).setText("CARLA")
        assertEquals(1, contacts.adapter.count)
        pick("Carla Dias")
        view.findViewById<EditText>(R.id.searchTxt).setText("diogo")
        pick("Diogo Reis")
        assertTrue(chips.layoutManager is ChipsLayoutManager)
        val (first, second) = chips.getChildAt(0) to chips.getChildAt(1)
        // The chips flow side by side on one row: same top, and the second starts right of the
        // first.
        assertEquals(first.top, second.top)
        assertTrue(second.left > first.right)
        // X removes a chip.
        chips.getChildAt(1).findViewById<View>(R.id.btnRemove).performClick()
        // Removing the second chip (Carla Dias) leaves two.
        StubHarness.waitFor { chips.childCount == 2 }
        assertEquals(listOf("Bruno Costa", "Diogo Reis"), (0..1).map { text(chips.getChildAt(it), R.id.tagText) })

        view.findViewById<EditText>(R.id.titleTxt).setText("Turno de sábado")
        view.findViewById<View>(R.id.btnSend).performClick()
        // A title without a message is refused.
        assertEquals(activity.getString(R.string.title_and_message_invalid), ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.sendMsgTxt).setText("Quem pode ficar?")
        // A second tap while the first is on its way creates no second chat.
        view.findViewById<View>(R.id.btnSend).performClick()
        // The second tap comes at once, before the first request has been answered.
        view.findViewById<View>(R.id.btnSend).performClick()
        StubHarness.waitFor { activity.supportFragmentManager.findFragmentByTag(NewChatFragment.TAG_NEW_CHAT_FRAGMENT) == null }
        assertEquals("Conversa criada.", ShadowToast.getTextOfLatestToast())
        StubHarness.waitFor { activity.listView.adapter?.count == 3 }
        assertEquals(listOf("Encomenda 1001", "Pedido de motorista", "Turno de sábado"), titles(activity.listView))
        val chats = ApiUtils.get()!!.getChats().execute().body()!!.data!!.chats!!
        // Exactly one chat with this title proves the double tap created only one.
        assertEquals(1, chats.count { it.title == "Turno de sábado" })
        // The new chat's members are the signed-in user "1" and two others, matching the two
        // remaining chips.
        assertEquals(listOf("1", "2", "12"), chats.last().members!!.map { it.user_uid })
    }

    @Test
    fun farRightSwipeArchivesAndReactivatesButNotADriversRequest() {
        StubHarness.signIn("1")
        val activity = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        val list = activity.listView
        // Waits until the list adapter is the SwipeActionAdapter wrapper and both rows are laid
        // out.
        StubHarness.waitFor { list.adapter is SwipeActionAdapter && list.childCount == 2 }
        assertEquals(listOf("Encomenda 1001", "Pedido de motorista"), titles(list))
        assertEquals(activity.getString(R.string.chats_active), activity.appBarView.tvTitle.text.toString())

        // A far swipe archives the chat and the list reloads without it.
        swipeRight(list, "Encomenda 1001", 0.8f)
        StubHarness.waitFor { list.adapter.count == 1 }
        // The toast names the archived chat.
        assertEquals(activity.getString(R.string.archived_chat) + " Encomenda 1001", ShadowToast.getTextOfLatestToast())
        // The archive counter goes to 2: the chat archived earlier plus this one.
        assertEquals("2", activity.archivesNum.text.toString())

        swipeRight(list, "Pedido de motorista", 0.8f)
        // A driver's request cannot be archived: the toast shows, and the wait below checks that
        // the swiped row's last child slides back to translationX 0.
        assertEquals(activity.getString(R.string.cannot_archived_chat_error), ShadowToast.getTextOfLatestToast())
        // Nothing is sent, and the dismissed row comes back into view.
        StubHarness.waitFor { (list.getChildAt(0) as? ViewGroup)?.let { it.getChildAt(it.childCount - 1).translationX } == 0f }

        // Switches to the archived view; the app bar title changes to match.
        activity.btnArchiveView.performClick()
        assertEquals(activity.getString(R.string.chats_archived), activity.appBarView.tvTitle.text.toString())
        StubHarness.waitFor { list.childCount == 2 }
        assertEquals(listOf("Encomenda 1001", "Equipa Centro"), titles(list))
        swipeRight(list, "Equipa Centro", 0.8f)
        // Reactivating removes the chat from the archived view: both the adapter count and the
        // laid-out rows drop to one.
        StubHarness.waitFor { list.adapter.count == 1 && list.childCount == 1 }
        assertEquals(activity.getString(R.string.activated_chat) + " Equipa Centro", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Encomenda 1001"), titles(list))
    }
}
