/*
 * Checks CEvaluationView, a RecyclerView built from one group of five entries (info, input,
 * textarea, radio, checkbox): how element type names map, which answer each type keeps, when the
 * form counts as valid, and how earlier answers and the answered flag set up the controls. The
 * form helper puts the entries and the answered flag in an inner SelectedEvaluation and the
 * earlier answers in an outer one. It then lays the view out so every row is bound. The tests find
 * text fields by entry id and radio buttons and checkboxes by option id.
 */
package pt.norvatra.companyplus.helpers.views

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplay
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.helpers.views.CEvaluationView.EntryType
import pt.norvatra.companyplus.ws.model.evaluation.Entry
import pt.norvatra.companyplus.ws.model.evaluation.EvaluationAnswer
import pt.norvatra.companyplus.ws.model.evaluation.Group
import pt.norvatra.companyplus.ws.model.evaluation.Option
import pt.norvatra.companyplus.ws.model.evaluation.SelectedEvaluation

@RunWith(RobolectricTestRunner::class)
class CEvaluationViewTest {

    /**
     * Required defaults to 1, so only the entries given 0 below (info and textarea) are optional.
     */
    private fun entry(id: Int, type: String, required: Int = 1, options: List<Option>? = null) =
        Entry("d$id", id, type, 1, id, required, "q$id", options, null)

    private fun option(id: Int) = Option("o$id", id, 0, id, "o$id")

    private fun form(answers: List<EvaluationAnswer>? = null, answered: Boolean = false): CEvaluationView {
        // The checkbox entry has an option with id 5, equal to its own entry id;
        // checkboxAnswerSavedAsText uses it to show that the text "51" checks box 51 alone.
        val entries = listOf(
            entry(1, "info", 0), entry(2, "input"), entry(3, "textarea", 0),
            entry(4, "radio", options = listOf(option(41), option(42))),
            entry(5, "checkbox", options = listOf(option(5), option(51), option(52), option(53)))
        )
        val inner = SelectedEvaluation(null, null, null, "9", "Avaliação", "", 1, 0, null, null, "", 0,
            listOf(Group("", entries, 1, 9, 1, "Grupo")), answered)
        val evaluation = SelectedEvaluation(inner, null, answers, "9", null, null, null, null, null, null, "", null, null, null)
        val app = RuntimeEnvironment.getApplication()
        val view = CEvaluationView(ContextThemeWrapper(app.createDisplayContext(ShadowDisplay.getDefaultDisplay()), R.style.AppTheme), evaluation)
        // The 20000 px height fits all five rows, so the RecyclerView binds every one and
        // findViewById can reach each control.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 20000)
        return view
    }

    private fun CEvaluationView.rebind() {
        // Passing true removes and recycles the existing rows, and the measure and layout bind
        // them again, so the checks after a rebind read what the view stored, not what the old
        // widgets held.
        swapAdapter(adapter, true)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    /** Names map to the element types ignoring case; INFO and UNKNOWN are not questions. */
    @Test
    fun entryTypeMapping() {
        // Case is ignored; an unlisted name such as "select", or null, gives UNKNOWN.
        assertEquals(EntryType.INFO, EntryType.toEnum("Info"))
        assertEquals(EntryType.INPUT, EntryType.toEnum("input"))
        assertEquals(EntryType.TEXT_AREA, EntryType.toEnum("TEXTAREA"))
        assertEquals(EntryType.RADIO, EntryType.toEnum("radio"))
        assertEquals(EntryType.CHECKBOX, EntryType.toEnum("checkbox"))
        assertEquals(EntryType.UNKNOWN, EntryType.toEnum("select"))
        assertEquals(EntryType.UNKNOWN, EntryType.toEnum(null))
        assertFalse(EntryType.isQuestionType(EntryType.INFO))
        assertFalse(EntryType.isQuestionType(EntryType.UNKNOWN))
        assertTrue(EntryType.isQuestionType(EntryType.CHECKBOX))
    }

    /**
     * Each element type keeps its own answer (typed text, the chosen option id, the list of checked
     * ids); the form is valid only once every required question has one, and a choice still shows
     * after its row is rebuilt.
     */
    @Test
    fun answersPerElementTypeAndValidity() {
        val view = form()
        // Nothing has been entered yet, and entries 2, 4 and 5 are required, so the form is
        // invalid.
        assertTrue(view.getAnswers().isEmpty())
        assertFalse(view.isEvaluationValid())

        view.findViewById<EditText>(2).setText("Resposta")
        view.findViewById<RadioButton>(42).isChecked = true
        // The text and the radio choice are in, but required checkbox entry 5 still has no answer.
        assertFalse(view.isEvaluationValid())
        view.findViewById<CheckBox>(51).isChecked = true
        view.findViewById<CheckBox>(53).isChecked = true
        view.findViewById<CheckBox>(53).isChecked = false
        view.findViewById<CheckBox>(52).isChecked = true

        // Keys are entry ids as strings: text stays text, a radio gives its option id as an Int, a
        // checkbox gives the checked ids with 53 dropped again; untouched optional entries 1 and 3
        // are absent.
        assertEquals(mapOf("2" to "Resposta", "4" to 42, "5" to listOf(51, 52)), view.getAnswers())
        assertTrue(view.isEvaluationValid())

        view.rebind()
        assertTrue(view.findViewById<RadioButton>(42).isChecked)
        assertTrue(view.findViewById<CheckBox>(52).isChecked)
        assertFalse(view.findViewById<CheckBox>(53).isChecked)
        // Deleting the typed text takes the answer away again.
        view.findViewById<EditText>(2).setText("")
        // An emptied required text field counts as unanswered again.
        assertFalse(view.isEvaluationValid())
    }

    /** A checkbox answer saved as text checks the boxes of its ids alone, and a toggle keeps them. */
    @Test
    fun checkboxAnswerSavedAsText() {
        val view = form(listOf(EvaluationAnswer(5, "51")))
        assertTrue(view.findViewById<CheckBox>(51).isChecked)
        assertFalse(view.findViewById<CheckBox>(5).isChecked)
        view.findViewById<CheckBox>(52).isChecked = true
        // The toggle adds 52 to the ids read from the saved text, giving [51, 52].
        assertEquals(listOf(51, 52), view.getAnswers()["5"])
    }

    /** Earlier answers are shown in their controls; an answered evaluation disables every control. */
    @Test
    fun earlierAnswersAndAnsweredForm() {
        // The radio answer comes as the text "41" and the checkbox answer as a list of strings;
        // both end up as checked controls.
        val answers = listOf(EvaluationAnswer(2, "Antes"), EvaluationAnswer(4, "41"), EvaluationAnswer(5, listOf("51", "53")))
        val view = form(answers, answered = true)

        assertEquals("Antes", view.findViewById<EditText>(2).text.toString())
        assertTrue(view.findViewById<RadioButton>(41).isChecked)
        assertTrue(view.findViewById<CheckBox>(51).isChecked)
        assertFalse(view.findViewById<CheckBox>(52).isChecked)
        assertTrue(view.findViewById<CheckBox>(53).isChecked)
        // Every control is disabled, including optional textarea 3.
        listOf(2, 3, 41, 42, 51, 52, 53).forEach { assertFalse(view.findViewById<View>(it).isEnabled) }
        // The required entries are answered by the earlier answers, so the disabled form is still
        // valid.
        assertTrue(view.isEvaluationValid())
    }
}
