/*
 * Robolectric tests that drive NotesActivity against the StubHarness server and check the note
 * list, the add and edit dialog, highlighting, deletion and error toasts. Each test first calls
 * open(), which signs in user "1", starts the activity with the "workers" and "1" extras and waits
 * for the first load; every helper reads the `notes` field that open() sets. row() lays out the
 * RecyclerView before it returns a row, so its buttons can be clicked or read. Some tests change
 * the server through ApiUtils behind the activity's back, then reload or act, to check what the
 * screen shows.
 */
package pt.norvatra.companyplus.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.adapters.NotesRCAdapter
import pt.norvatra.companyplus.fragments.NoteDialogFragment
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.ws.ApiUtils

@RunWith(RobolectricTestRunner::class)
class NotesActivityTest {

    /**
     * Set only by open(); the getters and helpers below throw if a test reads them before open()
     * has run.
     */
    private lateinit var notes: NotesActivity
    private val list get() = notes.recyclerView
    private val adapter get() = list.adapter as NotesRCAdapter
    /**
     * Maps each adapter position to its title; `!!` fails the test if an in-range position has no
     * item.
     */
    private fun titles() = (0 until adapter.itemCount).map { adapter.getItemByPos(it)!!.title }

    /** Signs Ana in and opens her notes with the extras the notes page route gives. */
    private fun open() {
        StubHarness.signIn("1")
        val intent = Intent().putExtra("element_type", "workers").putExtra("element_id", "1")
        notes = Robolectric.buildActivity(NotesActivity::class.java, intent).setup().get()
        loaded()
    }

    /**
     * Waits for both an adapter and a stopped spinner, so the assertions read a finished load
     * rather than one still refreshing.
     */
    private fun loaded() = StubHarness.waitFor { list.adapter != null && !notes.refresh.isRefreshing }

    private fun row(position: Int): View {
        // Measures and lays out the list at a fixed 1080 by 4000 px so the RecyclerView binds
        // holders for the rows; an unbound position gives null, and the `!!` fails the test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the drawable resource id that the star button's background was built from, so tests
     * can compare it with R.drawable ids; the _invert drawable marks a highlighted note, as
     * highlightToggles shows.
     */
    private fun star(position: Int) = shadowOf(row(position).findViewById<View>(R.id.btnHighlight).background).createdFromResId

    private fun pullToRefresh() {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // through reflection runs the same reload a finished pull would, with no touch events.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(notes.refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        loaded()
    }

    private fun dialog(): NoteDialogFragment {
        // Runs the fragment transaction that the click queued; without it findFragmentByTag
        // returns null and the cast fails.
        shadowOf(notes.mainLooper).idle()
        return notes.supportFragmentManager.findFragmentByTag(NoteDialogFragment.tag) as NoteDialogFragment
    }

    @Test
    fun listShowsTheNotesAndRefreshes() {
        open()
        assertEquals(listOf("Reunião", "Formação"), titles())
        val own = row(0)
        assertEquals("Preparar a reunião de segunda-feira.", own.findViewById<TextView>(R.id.tvDescription).text.toString())
        // The card takes the note's colour, here #FFFFE0.
        assertEquals(Color.parseColor("#FFFFE0"), own.findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor)
        // The date and time are shown as day-month-year then hours:minutes.
        assertEquals("01-12-2026 09:30", own.findViewById<TextView>(R.id.tvExtras).text.toString())
        assertEquals(R.drawable.ic_star_circle_states_invert, star(0))
        assertEquals(R.drawable.ic_star_circle_states, star(1))
        // Only the author's own note can be edited or deleted.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.btnEdit, R.id.btnDelete).map { row(0).findViewById<View>(it).visibility })
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.btnEdit, R.id.btnDelete).map { row(1).findViewById<View>(it).visibility })
        // A note added elsewhere shows after pull to refresh.
        ApiUtils.get()!!.addNote(pt.norvatra.companyplus.ws.model.notes.NoteRequest("workers", "1", "Férias", "Marcar férias.", "#E0F8FF")).execute()
        pullToRefresh()
        assertEquals(listOf("Reunião", "Formação", "Férias"), titles())
    }

    @Test
    fun addANoteOrBeToldWhatIsMissing() {
        open()
        notes.btnAddNote.performClick()
        val form = dialog()
        assertEquals(notes.getString(R.string.add) + " " + notes.getString(R.string.note), form.btnSave.text.toString())
        form.etNoteDescription.etInput.setText("Levar o portátil.")
        form.btnSave.performClick()
        // A description alone is refused; the toast names the missing field, the title.
        assertEquals(notes.getString(R.string.invalid_note_input, "título"), ShadowToast.getTextOfLatestToast())
        form.etNoteTitle.etInput.setText("Viagem")
        // The third colour swatch (index 2) gives the note_color #E0FFE7 that is checked below.
        form.colorsFL.getChildAt(2).performClick()
        form.btnSave.performClick()
        // A new note is added at the end, position 2.
        StubHarness.waitFor { adapter.itemCount == 3 }
        val added = adapter.getItemByPos(2)!!
        assertEquals(listOf("Viagem", "Levar o portátil.", "#E0FFE7"), listOf(added.title, added.message, added.note_color))
    }

    @Test
    fun editOwnNote() {
        open()
        row(0).findViewById<View>(R.id.btnEdit).performClick()
        val form = dialog()
        assertEquals("Reunião", form.etNoteTitle.etInput.text.toString())
        assertEquals(notes.getString(R.string.edit) + " " + notes.getString(R.string.note), form.btnSave.text.toString())
        form.etNoteTitle.etInput.setText("Reunião geral")
        form.btnSave.performClick()
        // Only the title changed; the check after this shows that saving keeps the message.
        StubHarness.waitFor { adapter.getItemByPos(0)!!.title == "Reunião geral" }
        assertEquals("Preparar a reunião de segunda-feira.", adapter.getItemByPos(0)!!.message)
    }

    @Test
    fun highlightToggles() {
        open()
        row(1).findViewById<View>(R.id.btnHighlight).performClick()
        StubHarness.waitFor { adapter.getItemByPos(1)!!.isHighlighted }
        assertEquals(R.drawable.ic_star_circle_states_invert, star(1))
        // Row 0 starts highlighted, so this click turns the highlight off.
        row(0).findViewById<View>(R.id.btnHighlight).performClick()
        StubHarness.waitFor { !adapter.getItemByPos(0)!!.isHighlighted }
        assertEquals(R.drawable.ic_star_circle_states, star(0))
    }

    @Test
    fun deleteOwnNoteAfterConfirming() {
        open()
        row(0).findViewById<View>(R.id.btnDelete).performClick()
        // Delete first asks for confirmation in an AlertDialog.
        val confirm = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(notes.getString(R.string.delete_note_title, notes.getString(R.string.note)) + "?", shadowOf(confirm).title.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubHarness.waitFor { titles() == listOf("Formação") }
    }

    @Test
    fun failuresShowTheServersMessageOrTheFailureText() {
        open()
        // The note went away meanwhile: the server's message.
        ApiUtils.get()!!.deleteNote("1").execute()
        row(0).findViewById<View>(R.id.btnHighlight).performClick()
        StubHarness.waitFor { ShadowToast.getTextOfLatestToast() == "Nota não encontrada." }
        // No server: the failure text.
        CompanyPlus.instance.mApiUrl = "https://127.0.0.1:1/app/api/v1/"
        pullToRefresh()
        StubHarness.waitFor { ShadowToast.getTextOfLatestToast() == notes.getString(R.string.api_failure_message) }
    }
}
