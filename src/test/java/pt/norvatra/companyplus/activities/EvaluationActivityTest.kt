/*
 * Drives the evaluation screen under Robolectric against the portal stub. Each test signs in
 * seeded user 1, opens the activity with evaluation id 1, and waits until the screen's first
 * content child is a populated CEvaluationView. Inputs are looked up by numeric view ids. Text
 * fields use their question id (12, 13) and options use their option id (211, 212, 221–223), the
 * same numbers that appear as keys and values in the stored answers. The helpers flatten the view
 * tree into visible texts or snackbar messages, so the assertions compare plain string lists.
 */
package pt.norvatra.companyplus.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.StubHarness
import pt.norvatra.companyplus.helpers.views.CEvaluationView
import pt.norvatra.companyplus.helpers.views.CQuizItemView
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.evaluation.SubmitEvaluationRequest

/** The evaluation screen against the portal stub, opened as MainActivity opens `/users/evaluations/1`. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class EvaluationActivityTest {

    private fun open(): EvaluationActivity {
        val intent = Intent(Intent.ACTION_VIEW).putExtra(EvaluationActivity.EXTRA_EVALUATION_ID, 1)
        val activity = Robolectric.buildActivity(EvaluationActivity::class.java, intent).setup().get()
        // The form arrives after an asynchronous load, so this runs the looper until the view
        // exists and has children. The elvis binds tighter than the comparison, so a missing form,
        // or a first child that is not a CEvaluationView, counts as 0 and keeps waiting.
        StubHarness.waitFor { form(activity)?.childCount ?: 0 > 0 }
        return activity
    }

    /**
     * Runs every task already queued on the main looper, such as posted callbacks and pending
     * snackbar shows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun form(activity: EvaluationActivity) = activity.content.getChildAt(0) as? CEvaluationView

    /**
     * The EditText case must come before the TextView case, because EditText is a TextView
     * subclass. Text fields are dropped entirely, while buttons, radio buttons and checkboxes
     * still contribute their labels. Children are walked in order, so the list follows screen
     * order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is EditText -> emptyList()
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Idles first so that a snackbar queued by the last click is in the window before the whole
     * decor view is searched. Every snackbar text found is returned, not just the newest one.
     */
    private fun snackbars(activity: EvaluationActivity): List<String> {
        idle()
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(activity.window.decorView).filter { it.id == R.id.snackbar_text }.map { (it as TextView).text.toString() }
    }

    @Test
    fun formShowsEveryElementTypeNumberedPerGroup() {
        StubHarness.signIn("1")
        val activity = open()
        val form = form(activity)!!

        // Each item contributes a marker ("!" or "?"), then its numbered title with " *" when
        // required, then a hint line, then any option labels. Numbering restarts at 1 in each
        // group.
        assertEquals(listOf(
            "Avaliação de desempenho", "Avaliação anual da equipa.",
            "Geral", "Perguntas gerais",
            "!", "1. Instruções", "Informação", "Responda com sinceridade.",
            "?", "2. Função atual *", "Escreva a sua resposta",
            "?", "3. Objetivos para o próximo ano", "Escreva a sua resposta",
            "Satisfação", "Como se sente na empresa",
            "!", "1. Está satisfeito com a equipa? *", "Selecione uma das opções abaixo", "Sim", "Não",
            "!", "2. Que benefícios usa?", "Selecione uma ou várias opções", "Seguro de saúde", "Ginásio", "Formação"
        ), texts(form))
        listOf(12, 13).forEach { assertEquals("", form.findViewById<EditText>(it).text.toString()) }
        // The options of a single-choice question share one RadioGroup, so checking one unchecks
        // the others.
        assertTrue(form.findViewById<RadioButton>(211).parent is RadioGroup)
        // An unanswered evaluation leaves every input editable.
        listOf(12, 13, 211, 212, 221, 222, 223).forEach { assertTrue(form.findViewById<View>(it).isEnabled) }
        assertEquals(View.VISIBLE, activity.submit.visibility)
    }

    @Test
    fun submitNeedsTheRequiredAnswersThenStoresThemAndReloads() {
        StubHarness.signIn("1")
        val activity = open()
        val form = form(activity)!!

        // Only question 12 is filled, so the required single-choice question 21 is still open.
        // Submit must therefore show exactly the required-answers snackbar.
        form.findViewById<EditText>(12).setText("Técnico")
        activity.submit.performClick()
        assertEquals(listOf(activity.getString(R.string.evaluation_answers_required)), snackbars(activity))

        form.findViewById<RadioButton>(211).performClick()
        form.findViewById<CheckBox>(223).performClick()
        activity.submit.performClick()
        // A successful submit reloads the evaluation and puts a new CEvaluationView in place of
        // the old one, so the wait compares by identity.
        StubHarness.waitFor { form(activity) !== form }
        assertTrue("Respostas submetidas com sucesso." in snackbars(activity))
        assertEquals(View.GONE, activity.submit.visibility)

        // The stub keeps them for the signed-in user (it refuses another created_by) and reads them back.
        val stored = ApiUtils.get()!!.getEvaluationById(1).execute().body()!!.data!!
        assertEquals(true, stored.selectedEvaluation!!.is_answered)
        // Text answers are stored as strings, a radio answer as its option id in string form, and
        // checkbox answers as a list of option-id strings. Question 13, left empty, is not stored
        // at all.
        assertEquals(mapOf(12 to "Técnico", 21 to "211", 22 to listOf("223")), stored.userEvaluationAnswers!!.associate { it.question_id to it.answer })
    }

    @Test
    fun answeredEvaluationIsShownReadOnlyWithItsAnswers() {
        StubHarness.signIn("1")
        // The request sends the answers straight to the stub in mixed forms: plain strings for
        // text, an int for the radio, and a list of ints for the checkboxes. Opening afterwards
        // must show them back in read-only form.
        val answers = mapOf("12" to "Técnico", "13" to "Liderar", "21" to 212, "22" to listOf(221, 222))
        assertTrue(ApiUtils.get()!!.submitEvaluation(1, SubmitEvaluationRequest(answers, 1)).execute().isSuccessful)

        val activity = open()
        val form = form(activity)!!
        assertEquals("Técnico", form.findViewById<EditText>(12).text.toString())
        assertEquals("Liderar", form.findViewById<EditText>(13).text.toString())
        // Option 212 was the radio answer, so only it is checked.
        assertEquals(listOf(false, true), listOf(211, 212).map { form.findViewById<RadioButton>(it).isChecked })
        assertEquals(listOf(true, true, false), listOf(221, 222, 223).map { form.findViewById<CheckBox>(it).isChecked })
        // Once answered, every input is disabled and submit is hidden.
        listOf(12, 13, 211, 212, 221, 222, 223).forEach { assertFalse(form.findViewById<View>(it).isEnabled) }
        assertEquals(View.GONE, activity.submit.visibility)
    }

    @Test
    fun addLoadClearAndAnswersControls() {
        StubHarness.signIn("1")
        val activity = open()
        form(activity)!!.findViewById<EditText>(12).setText("Técnico")
        activity.answers.performClick()
        // The answers control toasts the current answer map's toString. Only question 12 has a
        // value, so it is the only entry.
        assertEquals("{12=Técnico}", ShadowToast.getTextOfLatestToast())

        activity.add.performClick()
        // The add dialog is shown through the looper, so it is idled before being fetched.
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val add = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.spinner).visibility)
        add.performClick()
        assertEquals("Must have title/description!", ShadowToast.getTextOfLatestToast())
        val types = dialog.findViewById<RadioGroup>(R.id.radioGroup)
        assertEquals(listOf("INFO", "INPUT", "RADIO", "TEXTAREA"), (0 until types.childCount).map { (types.getChildAt(it) as RadioButton).text })
        // The third child is RADIO, which needs a title and at least two options.
        types.getChildAt(2).performClick()
        dialog.findViewById<EditText>(R.id.title).setText("Turno")
        val addRadio = dialog.findViewById<Button>(R.id.addRadio)
        addRadio.performClick()
        val rows = dialog.findViewById<ViewGroup>(R.id.radioContent)
        rows.getChildAt(0).findViewById<EditText>(R.id.radioInput).setText("Manhã")
        add.performClick()
        // With one option filled in, the dialog stays open and toasts this rule.
        assertEquals("Must have multiple options!", ShadowToast.getTextOfLatestToast())
        addRadio.performClick()
        rows.getChildAt(1).findViewById<EditText>(R.id.radioInput).setText("Tarde")
        // Marking the item mandatory is what adds the trailing " *" to its title.
        dialog.findViewById<CheckBox>(R.id.mandatory).isChecked = true
        add.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("TODO: group entries ordering", ShadowToast.getTextOfLatestToast())
        // The new item is appended after the form, at index 1 of the content.
        val item = activity.content.getChildAt(1) as CQuizItemView
        assertEquals("2. Turno *", item.tvTitle.text.toString())

        // Clear removes the form too, so submit then finds no answers and shows the
        // required-answers snackbar.
        activity.clear.performClick()
        assertEquals(0, activity.content.childCount)
        activity.submit.performClick()
        assertEquals(listOf(activity.getString(R.string.evaluation_answers_required)), snackbars(activity))
        // Load rebuilds only the evaluation form. The added item does not come back.
        activity.load.performClick()
        assertEquals(1, activity.content.childCount)
        assertTrue(form(activity) is CEvaluationView)
    }
}
