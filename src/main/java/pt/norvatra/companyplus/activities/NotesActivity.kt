/*
 * Shows the notes attached to one element and lets the user add, edit, highlight and delete them
 * through the web service. The element's type and id come from the launching intent. onCreate
 * wires the views and calls getAllNotes, which fetches the list and either creates the adapter or
 * refreshes it. Row buttons go through onCOnClickListener, and the note dialog reports back
 * through onNoteDialogListener. Each successful change reloads the whole list through getAllNotes,
 * while boolean flags stop a second request of the same kind from starting while one is pending.
 */
package pt.norvatra.companyplus.activities

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.adapters.NotesRCAdapter
import pt.norvatra.companyplus.applyTextColor
import pt.norvatra.companyplus.fragments.NoteDialogFragment
import pt.norvatra.companyplus.helpers.listeners.COnClickListener
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.helpers.views.CVerticalMenuView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.notes.NoteRequest
import pt.norvatra.companyplus.ws.model.notes.NotesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotesActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys read in onCreate; the values they carry scope every fetch, add and
         * edit request to one element.
         */
        val tag: String = NotesActivity::class.java.simpleName
        const val ELEMENT_TYPE: String = "element_type"
        const val ELEMENT_ID: String = "element_id"
    }

    lateinit var mainLayout: RelativeLayout
    lateinit var appBarView: CAppBarView
    lateinit var btnAddNote: FloatingActionButton
    lateinit var refresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    private lateinit var vMenu : CVerticalMenuView

    /**
     * Each flag is set just before its request is enqueued and cleared in both the failure and
     * response callbacks. isEditingNote is shared by the highlight toggle and the note update, so
     * either one blocks the other until it finishes.
     */
    var isAddingNote = false
    var isDeletingNote = false
    var isEditingNote = false

    val colors = listOf("#FFFFE0", "#FFE0E0", "#E0FFE7", "#E0F8FF")

    /**
     * Stays empty when the intent has no extras or lacks the key; the empty value is then sent as
     * is with requests.
     */
    var elementType = ""
    var elementId = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        setContentView(R.layout.activity_notes)

        val extras = intent.extras
        if (extras != null) {

            // The default argument makes a missing key yield an empty string rather than null.
            elementType = extras.getString(ELEMENT_TYPE, "")
            elementId = extras.getString(ELEMENT_ID, "")
        }

        mainLayout = findViewById(R.id.mainLayout)
        appBarView = findViewById(R.id.appBarView)
        recyclerView = findViewById(R.id.recyclerView)
        btnAddNote = findViewById(R.id.btnAddNote)
        refresh = findViewById(R.id.refresh)

        // The vertical menu is built in code, added to the root layout, aligned to its end edge
        // and hidden; the buttons below are hidden because this screen uses none of them.
        vMenu = CVerticalMenuView(this)
        mainLayout.addView(vMenu)
        vMenu.setRelativeRule(RelativeLayout.ALIGN_PARENT_END)
        vMenu.onVMenuVisibility(false)

        vMenu.btnAlerts.visibility = View.GONE
        vMenu.btnSettings.visibility = View.GONE
        vMenu.btnInsurances.visibility = View.GONE
        vMenu.btnAbout.visibility = View.GONE
        vMenu.btnQRCode.visibility = View.GONE
        vMenu.btnSignature.visibility = View.GONE
        vMenu.btnSave.visibility = View.GONE

        appBarView.btnLAction.visibility = View.VISIBLE
        appBarView.btnRAction.visibility = View.GONE

        setupToolbar(appBarView.toolbar)
        appBarView.tvTitle.text = getString(R.string.notes)
        appBarView.btnLAction.setOnClickListener{ onBackPressed() }

        // The add button and the refresh spinner take the app-wide primary color, so they follow
        // whatever theme the app instance holds.
        btnAddNote.backgroundTintList = ColorStateList.valueOf(CompanyPlus.instance.primaryColor)
        btnAddNote.setOnClickListener {
            openNotePopup(null, null, null, null)
        }

        refresh.setColorSchemeColors(CompanyPlus.instance.primaryColor)
        // The swipe gesture sets the spinner and refetches; getAllNotes also sets it, so both
        // entry points show the same state.
        refresh.setOnRefreshListener{
            refresh.isRefreshing = true
            getAllNotes()
        }
        // Cleared here so the layout starts idle; the getAllNotes call below turns it back on for
        // the first load.
        refresh.isRefreshing = false

        getAllNotes()
    }

    /**
     * Starts the spinner, asks the service for the notes of elementType and elementId, and fills
     * the list when the answer arrives. It runs on screen start, on swipe and after every
     * successful add, edit, highlight or delete.
     */
    fun getAllNotes(){
        refresh.isRefreshing = true

        ApiUtils.get()?.allNotes(
            this.elementType,
            this.elementId
        )?.enqueue(object :Callback<NotesResponse> {

            override fun onFailure(call: Call<NotesResponse>, t: Throwable) {
                t.printStackTrace()
                toast(getString(R.string.api_failure_message))
                refresh.isRefreshing = false
            }

            override fun onResponse(call: Call<NotesResponse>, response: Response<NotesResponse>) {

                try {
                    if(response.isSuccessful) {

                        // A missing body, data object or notes list all collapse to an empty list,
                        // so the screen shows no rows instead of failing.
                        val data = response.body()?.data?.notes ?: listOf()

                        // The adapter and layout manager are created only on the first successful
                        // load; later loads hand the new list to update so the existing adapter is
                        // reused.
                        if(recyclerView.adapter == null){
                            recyclerView.layoutManager = LinearLayoutManager(this@NotesActivity)
                            recyclerView.adapter = NotesRCAdapter(data, onCOnClickListener)
                        }else{
                            (recyclerView.adapter as? NotesRCAdapter)?.update(data)
                        }

                        recyclerView.visibility = View.VISIBLE
                    }else{
                        // The error body is parsed as a StatusResponse, and only a non-empty
                        // status message is shown. A body that cannot be parsed throws, and the
                        // catch below absorbs it.
                        val message = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""
                        if(message.isNotEmpty()) toast(message)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
                // Runs after success, error and caught exceptions alike, so the spinner always
                // stops once a response arrives.
                refresh.isRefreshing = false
            }
        })
    }


    /**
     * The getter builds a new listener object on each access; the adapter keeps the one it got
     * when it was created.
     */
    private val onCOnClickListener: COnClickListener
        get() = object : COnClickListener {

            override fun onClick(v: View, pos: Int) {
                // Looks up the tapped row by position; if there is no adapter or no item, the
                // click is ignored.
                val data = (recyclerView.adapter as? NotesRCAdapter)?.getItemByPos(pos) ?: return
                when (v.id) {

                    R.id.btnEdit -> {
                        // Passing the note's fields opens the dialog in edit mode, which ends in
                        // onUpdateNote.
                        openNotePopup(data.id, data.title, data.message, data.note_color)
                    }

                    R.id.btnHighlight -> {
                        // Ignores taps while a highlight or edit request is pending.
                        if(isEditingNote) return
                        isEditingNote = true

                        // The new state is the inverse of the row's current one and is sent as "1"
                        // or "0". For example, a highlighted note sends "0". The row changes only
                        // after the list reloads.
                        val isHighlighted = !data.isHighlighted

                        ApiUtils.get()?.highlightNote(
                            data.id.toString(),
                            if (isHighlighted) "1" else "0"
                        )?.enqueue(object: Callback<StatusResponse>{

                            override fun onFailure(call: Call<StatusResponse>, t: Throwable) {

                                t.printStackTrace()
                                toast(getString(R.string.api_failure_message))
                                isEditingNote = false
                            }

                            override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {

                                try{
                                    if(response.isSuccessful) {
                                        getAllNotes()
                                    }else{
                                        val message = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""
                                        if(message.isNotEmpty()) toast(message)
                                    }
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                                isEditingNote = false
                            }
                        })
                    }

                    R.id.btnDelete -> {
                        val builder = AlertDialog.Builder(this@NotesActivity)
                        // Inserts the localized word for note into the delete title and appends a
                        // question mark.
                        val msg : String = String.format(
                            getString(R.string.delete_note_title)+"?",
                            getString(R.string.note)
                        )
                        val dialog = builder.setTitle(msg)
                            .setNegativeButton(getString(R.string.cancel)) { d, _ ->
                                d.dismiss()
                            }
                            .setPositiveButton(
                                "OK"
                            ) { d, _ ->
                                d.dismiss()

                                // The guard sits inside the OK handler, so a second confirmation
                                // while a delete is pending is dropped after the dialog closes.
                                if (isDeletingNote) return@setPositiveButton
                                isDeletingNote = true

                                ApiUtils.get()?.deleteNote(
                                    data.id.toString()
                                )?.enqueue(object: Callback<StatusResponse> {

                                    override fun onFailure(call: Call<StatusResponse>, t: Throwable) {

                                        t.printStackTrace()
                                        toast(getString(R.string.api_failure_message))
                                        isDeletingNote = false
                                    }

                                    override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                                        try {
                                            if(response.isSuccessful) {
                                                getAllNotes()
                                            }else{
                                                val message = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""
                                                if(message.isNotEmpty()) toast(message)
                                            }
                                        }catch (e: Exception){
                                            e.printStackTrace()
                                        }
                                        isDeletingNote = false
                                    }
                                })
                            }
                    .create()
                        // The button text color is applied to the created dialog before it is
                        // shown.
                        dialog.applyTextColor(CompanyPlus.instance.primaryColor).show()
                    }
                }
            }
        }


    /**
     * All-null arguments mean a new note, which the dialog reports through onNewNote; a non-null
     * id means an edit, reported through onUpdateNote. An existing fragment found by the tag is
     * reused instead of stacking a second one.
     */
    private fun openNotePopup(id: String?, noteTitle: String?, noteMessage: String?, noteColor: String?){

        val tag = NoteDialogFragment.tag
        val dialog: NoteDialogFragment = (supportFragmentManager.findFragmentByTag(tag) as? NoteDialogFragment)
            ?: NoteDialogFragment()
        // Returns if the dialog is already on screen, so a double tap does not show it twice.
        if(dialog.isVisible) return

        // The listener and all fields are set on every call, so a reused fragment never keeps
        // values from the previous note.
        dialog.listener = onNoteDialogListener
        dialog.noteId = id
        dialog.title = noteTitle
        dialog.message = noteMessage
        dialog.color = noteColor
        dialog.isCancelable = true
        dialog.show(supportFragmentManager, tag)
    }

    /**
     * As with onCOnClickListener, each access creates a new listener object.
     */
    private val onNoteDialogListener : NoteDialogFragment.NoteDialogListener
        get() = object: NoteDialogFragment.NoteDialogListener {

            // Sends the new note under the current element. The add button is guarded by its own
            // flag, independent of edits and deletes.
            override fun onNewNote(title: String, message: String, color: String) {

                if(isAddingNote) return
                isAddingNote = true

                // If ApiUtils.get() returns null, the safe calls skip the request, so no callback
                // runs.
                ApiUtils.get()?.addNote(
                    NoteRequest(
                        elementType,
                        elementId,
                        title,
                        message,
                        color
                    )
                )?.enqueue(object: Callback<StatusResponse>{

                    override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                        t.printStackTrace()
                        toast(getString(R.string.api_failure_message))
                        isAddingNote = false
                    }

                    override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                        try{
                            if(response.isSuccessful) {
                                getAllNotes()
                            }else{
                                val message = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""
                                if(message.isNotEmpty()) toast(message)
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        isAddingNote = false
                    }
                })
            }

            // Sends the changed fields for noteId, along with the same element type and id as an
            // add.
            override fun onUpdateNote(
                noteId: String,
                title: String,
                message: String,
                color: String
            ) {

                // Shares the guard with the highlight toggle, so an update is dropped while a
                // highlight request is still pending.
                if(isEditingNote) return
                isEditingNote = true

                ApiUtils.get()?.editNote(
                    noteId,
                    NoteRequest(
                        elementType,
                        elementId,
                        title,
                        message,
                        color
                    )
                )?.enqueue(object: Callback<StatusResponse>{

                    override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                        t.printStackTrace()
                        toast(getString(R.string.api_failure_message))
                        isEditingNote = false
                    }

                    override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                        try{
                            if(response.isSuccessful) {
                                getAllNotes()
                            }else{
                                val message = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""
                                if(message.isNotEmpty()) toast(message)
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        // Cleared after success, error or a caught exception, re-enabling both
                        // edits and highlight toggles.
                        isEditingNote = false
                    }
                })
            }
        }
}
