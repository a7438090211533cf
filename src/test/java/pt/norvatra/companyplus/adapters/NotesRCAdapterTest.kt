/*
 * Checks how NotesRCAdapter fills each note row's date lines and author avatar according to the
 * note's element_type, in a RecyclerView laid out by hand under Robolectric. Dates arrive as
 * yyyy-MM-dd HH:mm:ss and are expected as dd-MM-yyyy HH:mm, with the seconds dropped. Author names
 * are expected shortened to their first and last words, so a three-word name loses its middle
 * word.
 */
package pt.norvatra.companyplus.adapters

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.helpers.listeners.COnClickListener
import pt.norvatra.companyplus.ws.model.notes.Note

@RunWith(RobolectricTestRunner::class)
class NotesRCAdapterTest {

    /**
     * Every note shares the same creation time, title and creator. Only the type, update time and
     * updater vary, so each row isolates one rule. The type doubles as the id.
     */
    private fun note(type: String, updatedAt: String? = "2024-03-06 09:30:00", updatedBy: String? = "Rui Pedro Costa") = Note(
        id = type, title = "T", message = "M", element_type = type, created_at = "2024-03-05 14:07:09",
        worker_name = "Ana Maria Silva", updated_at = updatedAt, updated_by_name = updatedBy
    )

    /** Workers' notes show the dates only; stores' and projects' notes show the author's avatar, name and dates. */
    @Test
    fun dateLinesFollowTheElementType() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // Positions: 0 is a worker note with an update, 1 is a worker note without an update time,
        // 2 is a store note, 3 is a project note without an updater, and 4 has an unknown type.
        val notes = listOf(note("workers"), note("workers", updatedAt = null), note("stores"), note("project", updatedBy = null), note("other"))
        val list = RecyclerView(ctx)
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = NotesRCAdapter(notes, object : COnClickListener {
            override fun onClick(v: View, pos: Int) {}
        })
        // The 20000-pixel height keeps all five rows on screen, so every position gets a bound
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        fun row(pos: Int) = list.findViewHolderForAdapterPosition(pos)!!.itemView
        // Returns null for a view that is not VISIBLE, so a hidden line reads the same as an
        // absent value.
        fun text(pos: Int, id: Int) = row(pos).findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        fun avatar(pos: Int) = row(pos).findViewById<View>(R.id.imgUser).visibility

        assertEquals("05-03-2024 14:07", text(0, R.id.tvExtras))
        assertEquals(ctx.getString(R.string.update_at, "06-03-2024 09:30"), text(0, R.id.tvBottomExtras))
        assertEquals(View.GONE, avatar(0))
        // Without updated_at, a worker note's bottom line is hidden.
        assertEquals(null, text(1, R.id.tvBottomExtras))

        assertEquals(ctx.getString(R.string.created_at_by, "05-03-2024 14:07", "Ana Silva"), text(2, R.id.tvExtras))
        assertEquals(ctx.getString(R.string.update_by_at, "Rui Costa", "06-03-2024 09:30"), text(2, R.id.tvBottomExtras))
        assertEquals(View.VISIBLE, avatar(2))
        assertEquals(ctx.getString(R.string.created_at_by, "05-03-2024 14:07", "Ana Silva"), text(3, R.id.tvExtras))
        // A project note with no updater hides the bottom line even though updated_at is set.
        assertEquals(null, text(3, R.id.tvBottomExtras))

        // An unrecognised type hides both the creation line and the avatar.
        assertEquals(null, text(4, R.id.tvExtras))
        assertEquals(View.GONE, avatar(4))
    }
}
