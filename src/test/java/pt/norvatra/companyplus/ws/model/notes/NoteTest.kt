package pt.norvatra.companyplus.ws.model.notes

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.helpers.CPreferences
import pt.norvatra.companyplus.ws.model.UserDetails

@RunWith(RobolectricTestRunner::class)
class NoteTest {

    /** Edit and delete are offered for the signed-in user's own notes; a store account acts as its chosen worker. */
    @Test
    fun onlyTheAuthorMayEditOrDelete() {
        val app = CompanyPlus.instance
        app.baseUserDetails = UserDetails(id = "7", user_type = "worker")
        val own = Note(created_by = "7")
        val other = Note(created_by = "8")
        assertTrue(own.canEdit && own.canDelete)
        assertFalse(other.canEdit || other.canDelete)

        app.baseUserDetails = UserDetails(id = "1", user_type = "store")
        CPreferences.Companion.setWorkerUserDetails(app, UserDetails(id = "8"))
        assertFalse(own.canEdit || own.canDelete)
        assertTrue(other.canEdit && other.canDelete)
    }

    @Test
    fun theNoteColourIsParsedOrFallsBackToWhite() {
        assertEquals(Color.rgb(0xE0, 0xFF, 0xE7), Note(note_color = "#E0FFE7").color)
        assertEquals(Color.WHITE, Note(note_color = "green-ish").color)
        assertEquals(Color.WHITE, Note(note_color = null).color)
    }
}
