/*
 * Builds a quiz field card from constructor arguments alone. init fills the inflated marker,
 * title, label and description views, then appends one control chosen by type to content. Text
 * types get an EditText from answerInput and RADIO gets a RadioGroup from radioGroup. isAnswered
 * reaches both builders, which disable the control and grey it. After construction the views stay
 * reachable only through the public fields.
 */
package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import kotlin.math.roundToInt
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.helpers.utils

/**
 * One evaluation field built by hand (the quiz screen's "add" dialog), drawn as an evaluation item
 * card: a marker and the numbered title, the type's instruction and the description, then the
 * field's control. An answered field shows its controls disabled.
 */
class CQuizItemView(
    context: Context,
    title: String,
    description: String,
    radioButtons: List<String>,
    type: EntryType,
    order: Int,
    isAnswered: Boolean,
    mandatory: Boolean,
    maxChars: Int
) : LinearLayout(context) {

    enum class EntryType {

        INFO, INPUT, RADIO, TEXT_AREA, UNKNOWN;

        companion object {
            /**
             * The option strings the "add" dialog offers, ignoring case. Null or other text gives
             * UNKNOWN.
             */
            fun toEnum(value: String?): EntryType {
                return when (value?.lowercase(Locale.ROOT) ?: "") {
                    "info" -> INFO
                    "input" -> INPUT
                    "textarea" -> TEXT_AREA
                    "radio" -> RADIO
                    else -> UNKNOWN
                }
            }
        }
    }

    val tvMarker: TextView
    val tvTitle: TextView
    val tvLabel: TextView
    val tvDescription: TextView
    val content: LinearLayout

    init {
        View.inflate(context, R.layout.cview_quiz_item, this)

        tvMarker = findViewById(R.id.tvMarker)
        tvTitle = findViewById(R.id.tvTitle)
        tvLabel = findViewById(R.id.tvLabel)
        tvDescription = findViewById(R.id.tvDescription)
        content = findViewById(R.id.content)

        // For example, order 3, title "Name" and mandatory give "3. Name *".
        tvTitle.text = "$order. $title" + if (mandatory) " *" else ""
        tvDescription.text = description
        // An empty description hides its row instead of leaving a blank gap.
        tvDescription.visibility = if (description.isNotEmpty()) View.VISIBLE else View.GONE

        // Only the answerable text types get "?". INFO, RADIO and UNKNOWN all get "!".
        tvMarker.text = when (type) {
            EntryType.INPUT, EntryType.TEXT_AREA -> "?"
            else -> "!"
        }
        // UNKNOWN falls to the else branch, so its label stays empty.
        tvLabel.text = when (type) {
            EntryType.INFO -> context.getString(R.string.cview_quiz_info)
            EntryType.INPUT, EntryType.TEXT_AREA -> context.getString(R.string.cview_quiz_write_answer)
            EntryType.RADIO -> context.getString(R.string.cview_quiz_select_option)
            else -> ""
        }

        // INFO and UNKNOWN add no control here.
        when (type) {
            EntryType.INPUT, EntryType.TEXT_AREA -> content.addView(
                answerInput(type == EntryType.TEXT_AREA, isAnswered, maxChars),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
            EntryType.RADIO -> content.addView(radioGroup(radioButtons, isAnswered))
            else -> {}
        }
        // content is shown only when it has children, so a field with no control takes no space.
        content.visibility = if (content.childCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * A single-line field, or a multi-line one for text areas, capped at maxChars characters (255,
     * like the evaluation's own fields, unless the "add" dialog gives another).
     */
    private fun answerInput(multiLine: Boolean, isAnswered: Boolean, maxChars: Int): EditText {
        // The 12 dp padding is converted to pixels and rounded to a whole pixel for setPadding.
        val padding = getDpToPx(12f).roundToInt()
        return EditText(context).apply {
            background = ResourcesCompat.getDrawable(
                resources,
                if (isAnswered) R.drawable.ic_input_background_disable else R.drawable.ic_input_background_enable,
                context.theme
            )
            // An answered field cannot be edited, and it also gets the disabled background chosen
            // above.
            isEnabled = !isAnswered
            hint = context.getString(R.string.cview_quiz_answer_hint)
            // The multi-line flag lets the field take line breaks, and minLines makes a text area
            // at least three lines tall even when empty.
            inputType = if (multiLine) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT
            if (multiLine) minLines = 3
            // The filter cuts typed or pasted text at maxChars, so with 255 the 256th character is
            // dropped. This array replaces any filters the EditText had.
            filters = arrayOf(InputFilter.LengthFilter(maxChars))
            setPadding(padding, padding, padding, padding)
        }
    }

    /**
     * One radio button per option, tinted in the primary colour while the field can be answered.
     */
    private fun radioGroup(options: List<String>, isAnswered: Boolean): RadioGroup {
        val group = RadioGroup(context)
        // Disabling a ViewGroup does not disable its children, which is why each button is also
        // disabled further down.
        group.isEnabled = !isAnswered
        val inactive = ResourcesCompat.getColor(resources, android.R.color.darker_gray, context.theme)
        options.forEach { option ->
            val radioButton = RadioButton(context)
            // When the field is answered, both states use the grey, so the disabled buttons stay
            // grey.
            utils.changeRadioButtonTint(
                context, radioButton,
                if (isAnswered) inactive else CompanyPlus.instance.primaryColor,
                inactive
            )
            // Each button gets its own id, by which the group tracks the single checked option.
            radioButton.id = View.generateViewId()
            radioButton.isEnabled = !isAnswered
            // The size is in sp, so it scales with the user's font size setting.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            radioButton.text = option
            group.addView(radioButton)
        }
        return group
    }
}
