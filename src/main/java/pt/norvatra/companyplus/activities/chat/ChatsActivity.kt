/*
 * Shows the user's chats as an active tab and an archived tab, lets a right swipe archive or
 * restore a chat, and opens a chat or a new-chat screen. getChats loads chats and users, then
 * redraws the tab that chatState names through displayActiveChats or displayArchivedChats, which
 * both end in displayList. displayList builds a fresh swipe adapter each time. The fields chats,
 * users, chatState and action are shared by all of these, and action is kept as the opposite tab
 * of chatState. Archive and unarchive requests share one callback, which clears the handling flag
 * and reloads through getChats.
 */
package pt.norvatra.companyplus.activities.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.activities.BaseActivity
import pt.norvatra.companyplus.adapters.ChatsAdapter
import pt.norvatra.companyplus.fragments.NewChatFragment
import pt.norvatra.companyplus.helpers.enums.ButtonActions
import pt.norvatra.companyplus.helpers.enums.ChatState
import pt.norvatra.companyplus.helpers.enums.ElementTypes
import pt.norvatra.companyplus.helpers.listeners.UIListener
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.chat.Chat
import pt.norvatra.companyplus.ws.model.chat.ChatResponse

import com.wdullaer.swipeactionadapter.SwipeActionAdapter
import com.wdullaer.swipeactionadapter.SwipeDirection

import com.google.gson.Gson

/**
 * The activity is its own swipe listener, so hasActions, shouldDismiss and onSwipe below decide
 * which swipes the list accepts and what they do.
 */
@SuppressLint("LogNotTimber")
class ChatsActivity : BaseActivity(), SwipeActionAdapter.SwipeActionListener {

    //Views
    lateinit var appBarView: CAppBarView
    lateinit var chatsLayout: RelativeLayout
    /**
     * This row toggles between the two tabs. It stays hidden until displayList has run after a
     * load.
     */
    lateinit var btnArchiveView: RelativeLayout
    lateinit var archivesTxt: TextView
    /**
     * Holds the number of chats in the tab the button switches to, not the tab on screen.
     */
    lateinit var archivesNum: TextView
    lateinit var listView: ListView
    /**
     * Holds an icon and a message that are shown instead of listView when there is nothing to
     * list.
     */
    lateinit var statusLayout: LinearLayout
    lateinit var btnAddNewChat: FloatingActionButton
    /**
     * Hosts NewChatFragment and is visible only while that fragment is open.
     */
    lateinit var container: FrameLayout

    //Objects
    var btnBack: ImageView? = null
    /**
     * Names the tab the archive button will switch to; handleAction flips it together with
     * chatState.
     */
    private var action = ButtonActions.DISPLAY_ARCHIVE_CHATS
    /**
     * Keeps its value across reloads, so getChats redraws the same tab after an archive or after
     * closing the fragment. A null value matches no swipe branch.
     */
    private var chatState: ChatState? = ChatState.ACTIVE
    /**
     * Replaced on every displayList call, so swipe positions refer to the list currently drawn.
     */
    private var adapter: SwipeActionAdapter? = null

    //Booleans
    private var handling = false

    //Variable
    private val envPrimary = CompanyPlus.instance.primaryColor

    //List
    private var chats: List<Chat> = emptyList()
    /**
     * Copied into a new list on each load and passed to both ChatsAdapter and NewChatFragment; the
     * fragment opens only when this list is not empty.
     */
    private var users: List<UserDetails> = emptyList()


    /* CALL FUNCTIONS */

    private fun archiveChat(id: Int, title: String?) {
        // Only one archive or unarchive request runs at a time, and calls made while one is
        // pending are dropped. The shared callback clears the flag.
        if (!handling) {
            handling = true

            // The id is sent as a string, and title is used only in the toast after the reply.
            ApiUtils.get()?.archiveChat(id.toString())?.enqueue(setArchiveCallback(title))
        }
    }

    private fun getChats() {
        // The spinner stays visible until one of the two callbacks below hides it.
        spinnerView?.visibility = View.VISIBLE

        ApiUtils.get()?.getChats()
            ?.enqueue(object : Callback<ChatResponse> {
                // On a network failure the list area is shown again with what it held before, and
                // chats and users are left unchanged.
                override fun onFailure(call: Call<ChatResponse>, t: Throwable) {
                    t.printStackTrace()

                    spinnerView?.visibility = View.GONE
                    chatsLayout.visibility = View.VISIBLE
                }

                override fun onResponse(call: Call<ChatResponse>, response: Response<ChatResponse>) {
                    try {
                        spinnerView?.visibility = View.GONE

                        val cResponse = response.body()
                        if (utils.isValidResponse(response)) {
                            // Missing data counts as an empty list, which leads to the no-chats
                            // status view below.
                            chats = cResponse?.data?.chats ?: emptyList()
                            users = ArrayList(cResponse?.data?.users ?: emptyList())

                            // With no chats in either state there is nothing to toggle, so the
                            // archive button is hidden and a general message is shown.
                            if (chats.isEmpty()) {
                                btnArchiveView.visibility = View.GONE

                                val img = ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.ic_no_chats,
                                    theme
                                )

                                val txt = getString(R.string.no_chats_info)
                                displayStatusView(img, txt)
                            } else {
                                // Redraws the tab the user was on and resets action to the other
                                // tab. For example, after an archive from the active tab chatState
                                // is still ACTIVE, so the active list is drawn again from the
                                // fresh data.
                                if (chatState == ChatState.ARCHIVED) {
                                    action = ButtonActions.DISPLAY_ACTIVE_CHATS

                                    displayArchivedChats()
                                } else {
                                    action = ButtonActions.DISPLAY_ARCHIVE_CHATS

                                    displayActiveChats()
                                }
                            }
                        } else if (utils.isInvalidResponse(response)) {
                            // The error body is parsed as a StatusResponse. A missing message
                            // gives an empty string and no toast, and a parse error falls into the
                            // catch below.
                            val errorMsg = Gson()
                                .fromJson(
                                    response.errorBody()!!.string(),
                                    StatusResponse::class.java
                                ).status?.message ?: ""

                            if (errorMsg.isNotEmpty()) {
                                toast(errorMsg)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Used by both archiveChat and unarchiveChat. The wording depends on chatState when the reply
     * arrives, so a reply on the active tab reports an archive and one on the archived tab reports
     * an activation.
     */
    private fun setArchiveCallback(title: String?): Callback<StatusResponse> {
        return object : Callback<StatusResponse> {
            override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                t.printStackTrace()

                // A failure frees the flag without showing a message or reloading the list.
                handling = false
            }

            override fun onResponse(
                call: Call<StatusResponse>,
                response: Response<StatusResponse>
            ) {
                try {
                    if (utils.isValidResponse(response)) {
                        // The status text and the chat title are joined with one space.
                        toast(
                            getString(if (chatState == ChatState.ACTIVE) R.string.archived_chat else R.string.activated_chat) + " " + title
                        )
                    } else if (utils.isInvalidResponse(response)) {
                        val errorMsg = Gson()
                            .fromJson(
                                response.errorBody()!!.string(),
                                StatusResponse::class.java
                            ).status?.message ?: ""

                        if (errorMsg.isNotEmpty()) {
                            toast(errorMsg)
                        }
                    } else {
                        // Any other reply fills the format string with the verb for the current
                        // tab: archive on the active tab, activate on the archived one.
                        toast(getString(R.string.chat_archive_or_activate_error).format(
                            if (chatState == ChatState.ACTIVE) getString(R.string.archive) else getString(
                                R.string.activate
                            )
                        ))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Runs after every response, even one that threw, so the flag is freed and the
                // list is reloaded from the server.
                handling = false
                getChats()
            }
        }
    }

    private fun unarchiveChat(id: Int, title: String?) {
        if (!handling) {
            handling = true

            ApiUtils.get()?.unarchiveChat(id.toString())?.enqueue(setArchiveCallback(title))
        }
    }


    /* FUNCTIONS */

    private fun displayActiveChats() {
        // Set before displayList, which picks the swipe background and the empty message from it.
        chatState = ChatState.ACTIVE

        updateTitleText(getString(R.string.chats_active))

        archivesTxt.text = getString(R.string.show_archived_chats)
        // Counts the chats in the other tab for the badge. For example, 5 chats of which 2 are
        // archived shows 2 here; the empty check only gives the same 0 that size would.
        archivesNum.text =
            (if (getChatsByState(ChatState.ARCHIVED).isNotEmpty()) getChatsByState(
                ChatState.ARCHIVED
            ).size else 0).toString()

        displayList(getChatsByState(ChatState.ACTIVE), users)
    }

    private fun displayArchivedChats() {
        chatState = ChatState.ARCHIVED

        updateTitleText(getString(R.string.chats_archived))

        archivesTxt.text = getString(R.string.show_active_chats)
        archivesNum.text =
            (if (getChatsByState(ChatState.ACTIVE).isNotEmpty()) getChatsByState(
                ChatState.ACTIVE
            ).size else 0).toString()

        displayList(getChatsByState(ChatState.ARCHIVED), users)
    }

    private fun displayList(chatList: List<Chat>, userList: List<UserDetails>) {
        if (chatList.isNotEmpty()) {
            // A new adapter wraps a copy of the filtered list each time, so earlier swipe state is
            // discarded.
            adapter = SwipeActionAdapter(ChatsAdapter(ArrayList(chatList), userList))

            adapter?.setDimBackgrounds(true)
                ?.setListView(listView)
                ?.setSwipeActionListener(this)

            // The background under a right swipe matches the action it triggers: archive on the
            // active tab, unarchive on the archived one. A null chatState adds no background.
            when (chatState) {
                ChatState.ACTIVE -> {
                    adapter?.addBackground(
                        SwipeDirection.DIRECTION_NORMAL_RIGHT,
                        R.layout.row_bc_archive_chat_item
                    )
                }

                ChatState.ARCHIVED -> {
                    adapter?.addBackground(
                        SwipeDirection.DIRECTION_NORMAL_RIGHT,
                        R.layout.row_bc_unarchive_chat_item
                    )
                }

                else -> {}
            }

            if (adapter == null) return

            listView.adapter = adapter

            // The chat is read from the wrapped ChatsAdapter, because position indexes the list
            // that adapter was built from. A chat without an id does nothing.
            listView.setOnItemClickListener { parent, _, position, _ ->
                val swipeAdapter = parent.adapter as SwipeActionAdapter

                val chat = swipeAdapter.adapter.getItem(position) as Chat

                chat.id?.let {
                    // The list is hidden before ChatActivity starts; onResume calls getChats on
                    // return, which shows it again.
                    chatsLayout.visibility = View.GONE

                    spinnerView?.visibility = View.GONE

                    val intent = Intent(this, ChatActivity::class.java)
                    intent.putExtra(ChatActivity.KEY_CHAT_ID, it.toString())

                    startActivity(intent)
                }
            }

            statusLayout.visibility = View.GONE
            listView.visibility = View.VISIBLE
        } else {
            // The empty message differs per tab, and a null chatState falls back to the general
            // no-chats text.
            val resId = when (chatState) {
                ChatState.ACTIVE -> R.string.no_active_chats
                ChatState.ARCHIVED -> R.string.no_archived_chats
                else -> R.string.no_chats_info
            }

            val txt = getString(resId)
            val d = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_no_chats,
                theme
            )

            displayStatusView(d, txt)

            listView.visibility = View.GONE
        }

        // Reached for both full and empty tabs, so the toggle button stays usable when only the
        // other tab has chats.
        btnArchiveView.visibility = View.VISIBLE
        chatsLayout.visibility = View.VISIBLE
    }

    /**
     * A null drawable leaves the previous icon in place; a given icon is tinted with the app's
     * primary colour.
     */
    private fun displayStatusView(d: Drawable?, txt: String) {
        d?.let {
            val icon = statusLayout.findViewById<ImageView>(R.id.statusImg)
            icon.setImageDrawable(d)
            icon.setColorFilter(
                CompanyPlus.instance.primaryColor,
                PorterDuff.Mode.SRC_ATOP
            )
        }

        statusLayout.findViewById<TextView>(R.id.statusTxt).text = txt

        listView.visibility = View.GONE
        statusLayout.visibility = View.VISIBLE
        chatsLayout.visibility = View.VISIBLE
    }

    /**
     * Filters chats by user_state into a new list. It returns an empty list when chats is empty or
     * nothing matches.
     */
    private fun getChatsByState(state: ChatState): List<Chat> {
        if (chats.isNotEmpty()) {
            val list = mutableListOf<Chat>()

            chats.map {
                if (it.user_state == state) {
                    list.add(it)
                }
            }

            if (list.isNotEmpty()) {
                return list
            }
        }

        return listOf()
    }

    /**
     * Called from the archive button. It shows the tab that action names and sets action to the
     * tab just left.
     */
    private fun handleAction() {
        when (action) {
            ButtonActions.DISPLAY_ARCHIVE_CHATS -> {
                action = ButtonActions.DISPLAY_ACTIVE_CHATS

                displayArchivedChats()
            }

            ButtonActions.DISPLAY_ACTIVE_CHATS -> {
                action = ButtonActions.DISPLAY_ARCHIVE_CHATS

                displayActiveChats()
            }

            else -> {

            }
        }
    }

    /**
     * Also called by NewChatFragment through the UIListener built in openNewChatFragment.
     */
    fun updateTitleText(newTitle: String) {
        appBarView.tvTitle.text = newTitle
    }

    /**
     * Does nothing when no users were loaded, because the fragment is built from that list.
     */
    private fun openNewChatFragment() {
        if (users.isNotEmpty()) {
            container.visibility = View.VISIBLE
            btnAddNewChat.visibility = View.GONE

            val fragment =
                NewChatFragment.newInstance(object : UIListener {
                    override fun onDisplayBackButton(display: Boolean) {
                        btnBack?.visibility = if (display) View.VISIBLE else View.GONE
                    }

                    override fun updateTitleText(title: String) {
                        this@ChatsActivity.updateTitleText(title)
                    }
                }, users)

            // The tag and the back-stack entry let onBackPressed find the fragment by
            // TAG_NEW_CHAT_FRAGMENT and pop it.
            supportFragmentManager.beginTransaction()
                .replace(
                    container.id,
                    fragment,
                    NewChatFragment.TAG_NEW_CHAT_FRAGMENT
                )
                .addToBackStack(NewChatFragment.TAG_NEW_CHAT_FRAGMENT)
                .commit()
        }
    }


    /* OVERRIDES */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        setContentView(R.layout.activity_chats)

        appBarView = findViewById(R.id.appBarView)
        chatsLayout = findViewById(R.id.chatsLayout)
        btnArchiveView = findViewById(R.id.btnArchiveView)
        archivesTxt = findViewById(R.id.archivesTxt)
        archivesNum = findViewById(R.id.archivesNum)
        listView = findViewById(R.id.listView)
        statusLayout = findViewById(R.id.statusLayout)
        btnAddNewChat = findViewById(R.id.btnAddNewChat)
        container = findViewById(R.id.container)

        setupToolbar(appBarView.toolbar)
        setupSpinnerView(findViewById(R.id.spinnerView))
        (spinnerView as? SpinKitView)?.setColor(envPrimary)

        btnAddNewChat.backgroundTintList = ColorStateList.valueOf(envPrimary)

        updateTitleText(getString(R.string.chats))

        // Hidden until displayList runs after the first load that returns chats.
        btnArchiveView.visibility = View.GONE
        btnArchiveView.setOnClickListener { handleAction() }

        btnAddNewChat.setOnClickListener { openNewChatFragment() }

        appBarView.btnRAction.visibility = View.GONE
        appBarView.btnLAction.visibility = View.VISIBLE
        // Routes the app bar's left button through onBackPressed, so an open NewChatFragment is
        // closed first.
        appBarView.btnLAction.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        // While the new-chat fragment is open, back closes it and puts back the title for the
        // current tab, or the plain title when no chats are loaded.
        if (supportFragmentManager.findFragmentByTag(NewChatFragment.TAG_NEW_CHAT_FRAGMENT) != null) {
            updateTitleText(
                if (chats.isNotEmpty()) {
                    getString(if (chatState == ChatState.ARCHIVED) R.string.chats_archived else R.string.chats_active)
                } else {
                    getString(R.string.chats)
                }
            )

            supportFragmentManager.popBackStack()
            // Reloads the list, so a chat created in the fragment is shown.
            getChats()

            container.visibility = View.GONE
            btnAddNewChat.visibility = View.VISIBLE
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, including the return from ChatActivity, so changes made there
        // show up.
        getChats()
    }

    /**
     * Swipe actions are allowed only to the right, and only while a tab is set; a null chatState
     * turns them off.
     */
    override fun hasActions(position: Int, direction: SwipeDirection?): Boolean = when (chatState) {
        ChatState.ACTIVE, ChatState.ARCHIVED -> {
            if (direction == null) {
                false
            } else {
                direction.isRight
            }
        }

        else -> {
            false
        }
    }

    /**
     * In both tabs a far-right swipe dismisses the row, and a shorter right swipe does not.
     */
    override fun shouldDismiss(position: Int, direction: SwipeDirection?): Boolean =
        when (chatState) {
            ChatState.ACTIVE, ChatState.ARCHIVED -> {
                when (direction) {
                    SwipeDirection.DIRECTION_FAR_RIGHT -> {
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

            else -> {
                when (direction) {
                    SwipeDirection.DIRECTION_NEUTRAL -> {
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
        }

    /**
     * positions and directions are paired by index. The loop runs over directions, so both arrays
     * must be the same length.
     */
    override fun onSwipe(positions: IntArray?, directions: Array<SwipeDirection>?) {
        if (directions.isNullOrEmpty() ||
            positions == null || positions.isEmpty()
        ) {
            return
        }

        for (i in directions.indices) {
            val direction = directions[i]
            val position = positions[i]

            // Only far-right swipes act, matching shouldDismiss; other directions are ignored.
            if (chatState == ChatState.ACTIVE) {
                when (direction) {
                    SwipeDirection.DIRECTION_FAR_RIGHT -> {
                        // position indexes the swipe adapter, which wraps the list displayList
                        // drew for the current tab.
                        val chat = adapter?.getItem(position) as Chat

                        val id = chat.id
                        if (id != null) {
                            val eType = chat.element_type
                            // Chats of type DRIVERS_REQUESTS cannot be archived. An element_type
                            // with no matching ElementTypes name is archived like any other.
                            if (!eType.isNullOrEmpty()
                                && eType.uppercase() == ElementTypes.DRIVERS_REQUESTS.name
                            ) {
                                toast(getString(R.string.cannot_archived_chat_error))
                                // Nothing is sent, so the dismissed row is drawn again.
                                displayActiveChats()

                                continue
                            }

                            // Because handling blocks overlapping requests, only the first
                            // far-right swipe in one batch sends a request.
                            archiveChat(id.toInt(), chat.title)
                        }
                    }

                    else -> {

                    }
                }
            } else if (chatState == ChatState.ARCHIVED) {
                when (direction) {
                    SwipeDirection.DIRECTION_FAR_RIGHT -> {
                        val chat = adapter?.getItem(position) as Chat

                        chat.id?.let {
                            // Restores the chat; the shared callback then reloads and redraws the
                            // archived tab from the new data.
                            unarchiveChat(it.toInt(), chat.title)
                        }
                    }

                    else -> {

                    }
                }
            }
        }
    }
}
