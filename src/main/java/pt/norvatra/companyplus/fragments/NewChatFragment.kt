/*
 * Screen for starting a chat: the user picks contacts, sees them as removable chips, enters a
 * title and a first message, then sends a create-chat request. Typing in searchTxt filters mUsers
 * by name into listView, and the arrow button toggles the full list. Tapping a list row adds that
 * user to rUserContacts, which the chip RecyclerView shows. Send checks the two fields, builds a
 * ChatRequest from the chip adapter's ids and enqueues it, and creatingChat blocks repeat sends
 * until the callback ends. The listener and users are set as plain fields by newInstance, so a
 * fragment the system recreates with its no-arg constructor starts with an empty mUsers and no
 * listener.
 */
package pt.norvatra.companyplus.fragments

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import decorations.SpacingItemDecoration
import java.util.Locale
import kotlin.math.roundToInt
import pt.norvatra.chipslayoutmanager.ChipsLayoutManager
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.adapters.NewChatContactsAdapter
import pt.norvatra.companyplus.adapters.UserContactTagsAdapter
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.helpers.listeners.TagsAdapterListener
import pt.norvatra.companyplus.helpers.listeners.UIListener
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.UserDetails
import pt.norvatra.companyplus.ws.model.chat.ChatCreateResponse
import pt.norvatra.companyplus.ws.model.chat.ChatRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewChatFragment : Fragment() {
    /**
     * Full pool of selectable contacts, read by both the search filter and the dropdown; when it
     * is empty, searching shows nothing and opening the dropdown only logs an error.
     */
    var mUsers: List<UserDetails> = emptyList()
    private var mListener: UIListener? = null
    /**
     * Contacts chosen so far, created on first use and unique by id; the chip adapter is handed
     * this same list, so removals by position line up with what is shown.
     */
    private var rUserContacts: ArrayList<UserDetails>? = null
    private lateinit var viewHolder: ViewHolder
    /**
     * True while the full contact list is open; the arrow is rotated 90 degrees when open and 270
     * when closed.
     */
    private var isDropDownActive = false
    private var creatingChat = false

    /**
     * Caches the views of the inflated layout; it is built in onViewCreated, so touching the
     * lateinit viewHolder before then throws.
     */
    inner class ViewHolder(view: View) {
        var addContactLayout: RelativeLayout = view.findViewById(R.id.addContactLayout)
        var searchTxt: EditText = view.findViewById(R.id.searchTxt)
        var btnAction: ImageView = view.findViewById(R.id.btnAction)
        var recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        var listView: ListView = view.findViewById(R.id.listView)

        var sendLayout: RelativeLayout = view.findViewById(R.id.sendLayout)
        var titleTxt: EditText = view.findViewById(R.id.titleTxt)
        var sendMsgTxt: EditText = view.findViewById(R.id.sendMsgTxt)
        var btnSend: ImageView = view.findViewById(R.id.btnSend)

        init {
            // Tints the send icon with the app's primary color so it follows the app theme.
            btnSend.setColorFilter(CompanyPlus.instance.primaryColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.new_chat_fragment, container, false)
    }

    @SuppressLint("WrongConstant")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewHolder = ViewHolder(view)
        viewHolder.btnAction.setOnClickListener {
            handleContactsDropDown()
        }
        viewHolder.btnSend.setOnClickListener {
            checkFieldsBeforeSendingMsg()
        }
        val layoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.START)
                .setScrollingEnabled(true)
                .setGravityResolver { 0 }
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build()

        viewHolder.recyclerView.layoutManager = layoutManager
        val horizontalSpace = resources.getDimensionPixelOffset(R.dimen.chips_horizontal_margin)
        val verticalSpace = resources.getDimensionPixelOffset(R.dimen.chips_vertical_margin)
        // Spacing between chips comes from the horizontal and vertical chip margin dimensions.
        viewHolder.recyclerView.addItemDecoration(SpacingItemDecoration(horizontalSpace, verticalSpace))
        // The arrow starts at 270 degrees, the closed state that matches isDropDownActive being
        // false; any exception while styling it is logged, and setup goes on so the search
        // listener below still gets attached.
        try {
            viewHolder.btnAction.setRotation(270f)
            val color = ResourcesCompat.getColor(view.resources, R.color.colorGreyB, viewHolder.btnAction.context.theme)
            val drawable = AppCompatResources.getDrawable(viewHolder.btnAction.context, R.drawable.ic_arrow)
            if (drawable != null) {
                viewHolder.btnAction.setImageDrawable(drawable)
                viewHolder.btnAction.colorFilter = PorterDuffColorFilter(color,
                        PorterDuff.Mode.SRC_ATOP)
                // 12dp converted to pixels and rounded, so on a density of 2.0 the padding is 24px
                // on every side.
                val padding = getDpToPx(12f).roundToInt()
                viewHolder.btnAction.setPadding(padding, padding, padding, padding)
            }
        } catch (e: Exception) {
            Log.e("onViewCreated", e.message.toString(), e)
        }



        viewHolder.searchTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(cs: CharSequence?, start: Int,
                                           count: Int, after: Int) {
                // this space intentionally left blank
            }

            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
                // this space intentionally left blank
            }

            // Only non-empty text refreshes the list: it marks the dropdown closed and shows users
            // whose lowercased name contains the lowercased query, so "an" matches "Ana" and
            // "JOANA"; clearing the text leaves the list as it was.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    viewHolder.btnAction.setRotation(270f)
                    isDropDownActive = false

                    val listOfChosenUsers = ArrayList<UserDetails>()

                    val name = s.toString()
                    if (mUsers.isNotEmpty()) {
                        for (user in mUsers) {
                            if (user.name.toString().lowercase(Locale.ROOT).contains(name.lowercase(Locale.ROOT))) {
                                listOfChosenUsers.add(user)
                            }
                        }
                    }
                    displaySearchListView(listOfChosenUsers)
                }
            }
        })

        // Sets the host title and back button through the listener; with no listener both calls
        // are skipped.
        mListener?.updateTitleText(getString(R.string.new1) + " " + getString(R.string.chats))
        mListener?.onDisplayBackButton(true)
    }

    private fun checkFieldsBeforeSendingMsg() {
        // A tap while a chat is being created does nothing, so one chat is created. The flag is set
        // only when the request goes out, and the callback clears it.
        if (creatingChat) return
        // Both fields must be non-empty, though whitespace alone counts as text. enqueue returns
        // Unit, so the expression is non-null exactly when ApiUtils.get() and createChat both
        // returned an object; otherwise the flag stays false and nothing is sent.
        if (!viewHolder.titleTxt.text.isNullOrEmpty() && !viewHolder.sendMsgTxt.text.isNullOrEmpty()) {
            creatingChat = ApiUtils.get()?.createChat(getChatRequest())?.enqueue(setChatCreationCallback()) != null

        } else {
            val message = getString(R.string.title_and_message_invalid)
            context?.let {
                Toast.makeText(it, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a fresh adapter on every call and hides the list when there are no matches; a tap on
     * a row reads the user back from the adapter and adds it as a chip. With no context attached
     * nothing changes.
     */
    private fun displaySearchListView(listOfChosenUsers: ArrayList<UserDetails>) {

        context?.let { context ->
            viewHolder.listView.visibility = if (listOfChosenUsers.isNotEmpty()) View.VISIBLE else View.GONE
            if (listOfChosenUsers.isNotEmpty()) {
                val adapter = NewChatContactsAdapter(context, listOfChosenUsers)
                viewHolder.listView.adapter = adapter
                viewHolder.listView.setOnItemClickListener { parent, view, position, id ->
                    val adapter = parent.adapter as NewChatContactsAdapter
                    val item = adapter.getItem(position)
                    updateRecyclerView(item)
                }
            }
        }

    }


    /**
     * Adds the tapped user only if no chip has the same id, so tapping one contact twice still
     * leaves a single chip, then redraws the chips.
     */
    private fun updateRecyclerView(item: UserDetails) {
        if (rUserContacts == null) {
            rUserContacts = ArrayList()
        }
        if (rUserContacts!!.none { it.id == item.id }) {
            rUserContacts?.add(item)
        }
        displayTagsRecyclerView()
    }

    /**
     * A new adapter is set over the same rUserContacts list on each change, rather than notifying
     * the old one.
     */
    private fun displayTagsRecyclerView() {
        rUserContacts?.let { userContacts ->
            val adapter = UserContactTagsAdapter(userContacts, getTagsListener())
            viewHolder.recyclerView.adapter = adapter
            viewHolder.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Ids are read back from the chip adapter, not from rUserContacts; null or empty ids are
     * skipped. If no chip was ever added the adapter is null and the request goes out with an
     * empty id list.
     */
    private fun getChatRequest(): ChatRequest {
        val listOfChosenIDs = ArrayList<Int>()
        val rv: RecyclerView = view!!.findViewById(R.id.recyclerView)
        rv.adapter?.let {
            val adapter = it as UserContactTagsAdapter
            val listItemCount = adapter.itemCount
            if (listItemCount > 0) {
                for (i in 0 until listItemCount) {
                    val item = adapter.getItem(i)
                    item.id?.let {
                        if (it.isNotEmpty()) {
                            listOfChosenIDs.add(it.toInt())
                        }
                    }
                }
            }
        }
        val title = viewHolder.titleTxt.text.toString()
        val sendMsg = viewHolder.sendMsgTxt.text.toString()
        return ChatRequest(listOfChosenIDs, title, sendMsg)
    }

    private fun getTagsListener(): TagsAdapterListener {
        return object : TagsAdapterListener {
            /**
             * Removes the chip at the given position from the shared list, then redraws; the empty
             * check keeps removeAt from being called on an empty list.
             */
            override fun onItemRemoved(position: Int) {
                if (rUserContacts == null) {
                    rUserContacts = ArrayList()
                }
                if (rUserContacts?.isNotEmpty() == true) {
                    rUserContacts?.removeAt(position)
                }
                // update UI
                displayTagsRecyclerView()
            }
        }
    }

    /**
     * Dropdown button with arrow icon on the right side of the entries is clicked.
     * <br></br>
     * Opens a list of possible suggestions of the written entry to search.
     */
    private fun handleContactsDropDown() {
        // setText(null) fires afterTextChanged with empty text, which does nothing, so clearing
        // the search does not disturb the toggle below.
        viewHolder.searchTxt.setText(null)
        activity?.let {
            utils.hideSoftKeyboard(it)
        }
        // Closing shows an empty list, which hides listView; opening shows every user in mUsers.
        if (isDropDownActive) {
            // Close Dropdown
            displaySearchListView(ArrayList())

            viewHolder.btnAction.setRotation(270f)
            isDropDownActive = false
        } else {
            // Show Dropdown
            if (mUsers.isNotEmpty()) {
                displaySearchListView(ArrayList(mUsers))
            } else {
                Log.e(NewChatFragment::class.java.name, "List is null/empty?!?")
            }

            viewHolder.btnAction.setRotation(90f)
            isDropDownActive = true
        }
    }


    /**
     * Dismiss the keyboard and trigger the back button event.
     */
    private fun handleOnBackPressed() {
        // Hides the keyboard first so it is not left open on the screen the back press returns to;
        // with no activity attached neither step runs.
        val activity = activity
        activity?.let {
            utils.hideSoftKeyboard(activity)
            activity.onBackPressed()
        }
    }

    /**
     * Handles the create-chat result; every path ends by clearing creatingChat so the user can
     * send again.
     */
    private fun setChatCreationCallback(): Callback<ChatCreateResponse> {
        return object : Callback<ChatCreateResponse> {
            /**
             * Covers transport-level failures where no HTTP response arrived.
             */
            override fun onFailure(call: Call<ChatCreateResponse>, t: Throwable) {
                t.printStackTrace()
                context?.let { Toast.makeText(it, getString(R.string.api_failure_message), Toast.LENGTH_SHORT).show() }
                creatingChat = false
            }

            override fun onResponse(call: Call<ChatCreateResponse>, response: Response<ChatCreateResponse>) {
                try {
                    if (utils.isValidResponse(response)) {
                        // On success the server message is shown and the screen closes only if
                        // that message is non-empty; a success with no message keeps the user
                        // here. The return still runs the finally block below.
                        response.body()!!.status?.let {
                            if (it.success) {
                                val messages = it.message
                                if (messages != null && messages.isNotEmpty()) {
                                    context?.let {
                                        Toast.makeText(it, messages.toString(), Toast.LENGTH_LONG).show()
                                    }
                                    handleOnBackPressed()
                                }
                                return
                            }
                        }
                    }
                    // Error responses are parsed from the error body into StatusResponse with
                    // Gson, and its message, if any, is shown briefly.
                    if (utils.isInvalidResponse(response)) {
                        val errorBodyResponse = response.errorBody()
                        val webErrorMsg: StatusResponse = Gson().fromJson(errorBodyResponse!!.string(), StatusResponse::class.java)
                        val messages = webErrorMsg.status?.message
                        if (messages != null && messages.isNotEmpty()) {
                            context?.let {
                                Toast.makeText(it, messages.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A missing body, a missing error body or unparseable JSON ends up here and is
                    // only logged, with no message shown.
                    Log.e("setChatCreationCallback", e.message.toString(), e)
                } finally {
                    creatingChat = false
                }
            }
        }
    }

    companion object {
        const val TAG_NEW_CHAT_FRAGMENT = "NewChatFragment"
        /**
         * The way to create this screen: it stores the listener for title and back-button calls,
         * and the users that the search and dropdown draw from.
         */
        fun newInstance(listener: UIListener?, users: List<UserDetails>): NewChatFragment {
            val fragment = NewChatFragment()
            fragment.mListener = listener
            fragment.mUsers = users
            return fragment
        }
    }
}
