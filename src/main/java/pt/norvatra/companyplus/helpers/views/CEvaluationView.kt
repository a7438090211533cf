/*
 * Builds a scrollable evaluation form from a SelectedEvaluation. The init block flattens the
 * evaluation into rows: one header, then for each group a group row followed by one row per entry.
 * It hands these rows to an inner adapter. The adapter builds a fixed view tree per row type, and
 * the view holders find its parts by child index, so the layout and the lookups must change
 * together. Item rows render each entry by type, seed their controls from stored answers, and
 * write user changes back into the entry's answer field. getAnswers, getQuestionsEntries and
 * isEvaluationValid read those same Entry objects back through the adapter.
 */
package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.roundToInt
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.getScreenWidth
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.ws.model.evaluation.Entry
import pt.norvatra.companyplus.ws.model.evaluation.EvaluationAnswer
import pt.norvatra.companyplus.ws.model.evaluation.SelectedEvaluation

class CEvaluationView(
    context: Context,
    evaluation: SelectedEvaluation
) : RecyclerView(context) {

    private val TAG = CEvaluationView::class.java.name

    init {

        // A missing answer list becomes empty, so every lookup in getAnswerByEntryId returns null
        // and all controls start unselected.
        val answers = evaluation.userEvaluationAnswers ?: emptyList()
        // When selectedEvaluation is null, name and description fall back to empty strings and
        // groups to an empty list, so the adapter gets only the header row, with both of its texts
        // hidden.
        val selected = evaluation.selectedEvaluation
        val name = selected?.name ?: ""
        val description = selected?.description ?: ""
        val groups = selected?.groups ?: emptyList()
        val course = selected?.course
        val time_limited = selected?.is_time_limited
        val time_limit = selected?.date_limit
        // This flag is evaluation-wide: it is copied into every group and item row, and item rows
        // use it to disable their controls and switch to the gray tint and disabled input
        // background.
        val is_answered = selected?.is_answered ?: false

        // ------------------------------------------------------------

        val items = mutableListOf<CAdapterModel>()

        // The header row is always the first item; it has no entry, so the answer and validation
        // methods skip it.
        items += CAdapterModel(
            HEADER,
            name,
            description,
            false,
            null
        )

        groups.forEach { group ->

            val group_name = group.name ?: ""
            val group_description: String = group.description ?: ""
            val group_order = group.entry_order
            val group_entries = group.entries ?: emptyList()

            // Each group row is added before its own entries, which gives the on-screen order of
            // group title, then its numbered entries.
            items += CAdapterModel(
                GROUP,
                group_name,
                group_description,
                is_answered,
                null
            )

            group_entries.forEach { entry ->

                val entry_name = "${group_entries.indexOf(entry) + 1}. ${entry.name}"
                val entry_description = entry.description ?: ""
                val entry_order = entry.entry_order
                val entry_is_required = entry.is_required
                val entry_options = entry.options ?: emptyList()

                // Writes the stored answer into the Entry object itself, before the adapter sees
                // it; item views then read and overwrite this same field, so the Entry objects
                // inside the passed evaluation carry the live answers.
                entry.answer = getAnswerByEntryId(entry.id, answers)

                // The row keeps a reference to the entry rather than a copy, which is what lets
                // edits made in the views show up in getAnswers.
                items += CAdapterModel(
                    ITEM,
                    entry_name,
                    entry_description,
                    is_answered,
                    entry
                )

            }

        }

        // ------------------------------------------------------------

        layoutManager = LinearLayoutManager(context)
        // The items list is fixed once built; the public methods below reach it again through the
        // adapter property.
        adapter = CAdapter(
            context,
            items
        )

    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    private fun getAnswerByEntryId(id: Int?, answers: List<EvaluationAnswer>): Any? {
        answers.forEach { answer -> if (answer.question_id == id) return answer.answer }
        return null
    }

    /**
     * Collects current answers keyed by entry id as text; rows without an entry and entries whose
     * answer is null are left out, and a null id is keyed as "0". Values keep whatever type was
     * stored: String from text inputs, Int from a radio tap, a List of Int from checkboxes, or the
     * seeded value. For example, entry 12 answered 5 and entry 13 unanswered gives {"12": 5}.
     */
    fun getAnswers(): Map<String, Any> {

        val answers = mutableMapOf<String, Any>()

        (adapter as? CAdapter)?.items

            ?.filter { it.entry != null }
            ?.forEach {

                val question_id = it.entry?.id.let { (it ?: 0).toString() }
                val answer = it.entry?.answer

                if (question_id.isNotEmpty() && answer != null)
                    answers[question_id] = answer

            }

        // Returns a read-only copy, so later edits in the form do not change a map already handed
        // out.
        return answers.toMap()

    }

    /**
     * Rebuilds the map on every read; any entry with a non-null answer counts, INFO entries
     * included, since getAnswers does not filter by type.
     */
    val hasAnswers: Boolean
        get() = getAnswers().isNotEmpty()

    /**
     * Returns, in list order, the entries whose type maps to INPUT, TEXT_AREA, RADIO or CHECKBOX;
     * header and group rows have no entry, and INFO or unrecognised types are dropped.
     */
    fun getQuestionsEntries(): List<Entry> {

        val entries = mutableListOf<Entry>()

        (adapter as? CAdapter)?.items

            ?.forEach {

                val entry = it.entry
                val entryType = EntryType.toEnum(entry?.evaluation_entry_type)

                if (entry != null && EntryType.isQuestionType(entryType))
                    entries.add(entry)

            }

        return entries.toList()

    }

    /**
     * Only entries whose is_required equals 1 are checked. Each one's id, as text, must be a key
     * in getAnswers, which means its answer is non-null. Cleared text and an emptied checkbox
     * selection are stored as null, so they fail here. For example, required entries 4 and 6 with
     * answers {"4": "x"} return false at 6. With no required questions the result is true.
     */
    fun isEvaluationValid(): Boolean {

        val requiredEntries = getQuestionsEntries().filter { it.is_required == 1 }

        requiredEntries.forEach {

            val question_id_lookup = it.id.toString()

            if (!getAnswers().containsKey(question_id_lookup))
                return false

        }

        return true

    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    enum class EntryType {

        /**
         * The entry kinds the views know how to render; UNKNOWN stands for any missing or
         * unrecognised type string.
         */
        INFO, INPUT, RADIO, TEXT_AREA, CHECKBOX, UNKNOWN;

        companion object {

            /**
             * Everything except UNKNOWN and INFO counts as a question; a null argument passes both
             * tests and counts too, though callers here pass results of toEnum, which never
             * returns null.
             */
            fun isQuestionType(type: EntryType?): Boolean {
                return type != UNKNOWN && type != INFO
            }

            fun toEnum(value: String?): EntryType {
                // Lowercases with Locale.ROOT so the match does not depend on the device language,
                // making "Radio" and "RADIO" both RADIO; null becomes the empty string and falls
                // through to UNKNOWN.
                return when (value?.lowercase(Locale.ROOT) ?: "") {

                    "info" -> INFO

                    "input" -> INPUT
                    "textarea" -> TEXT_AREA

                    "radio" -> RADIO
                    "checkbox" -> CHECKBOX

                    else -> UNKNOWN

                }
            }

            /**
             * Gives back the text that toEnum accepts for each known type, so
             * toEnum(toString(RADIO)) is RADIO; null and UNKNOWN both give the empty string.
             */
            fun toString(type: EntryType?): String {

                if (type == null) return ""

                return when (type) {

                    INFO -> "info"

                    INPUT -> "input"
                    TEXT_AREA -> "textarea"

                    RADIO -> "radio"
                    CHECKBOX -> "checkbox"

                    else -> ""

                }

            }

        }

    }

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------

    companion object {
        /**
         * Row type codes stored in CAdapterModel.viewType; getItemViewType returns them and
         * onCreateViewHolder branches on them, so the three must stay in step.
         */
        const val HEADER = 0
        const val GROUP = 1
        const val ITEM = 2
    }

    /**
     * An inner class, so its holders can reach the outer view's resources and the EntryType
     * helpers.
     */
    inner class CAdapter(
        val context: Context,
        val items: List<CAdapterModel>
    ) : Adapter<ViewHolder>() {

        /**
         * Builds a gray line one dp tall, with default top and bottom margins of four dp each.
         */
        private fun divider(
            marginTop: Int = getDpToPx(4f).roundToInt(),
            marginBottom: Int = getDpToPx(4f).roundToInt()
        ): View {

            val view = LinearLayoutCompat(context)
            // The width is the screen width in pixels rather than the parent's width, so padding
            // around the divider does not shrink it.
            val params = LinearLayoutCompat.LayoutParams(context.getScreenWidth(), getDpToPx(1f).roundToInt())

            view.setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    android.R.color.darker_gray,
                    context.theme
                )
            )

            params.setMargins(0, marginTop, 0, marginBottom)

            view.layoutParams = params

            return view

        }

        // ----------------

        override fun getItemCount(): Int = items.size

        /**
         * The type comes from the row model, which is how RecyclerView knows to reuse a holder
         * only for rows of the same kind.
         */
        override fun getItemViewType(position: Int): Int = items[position].viewType

        // ----------------

        fun getItem(position: Int): CAdapterModel = items[position]

        // ----------------

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder as? CViewHolder)?.populate(getItem(position))
        }

        /**
         * Every row starts from a fresh vertical root; the order in which children are added below
         * is exactly what the holders read back by index. viewGap is 16 dp in pixels, and viewGap
         * / 3 uses integer division, so a 48 px gap gives 16 px and a 50 px gap also gives 16 px.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewGap = getDpToPx(16f).roundToInt()
            val view = LinearLayoutCompat(context)

            view.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.orientation = LinearLayoutCompat.VERTICAL
            view.setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    android.R.color.transparent,
                    context.theme
                )
            )

            return when (viewType) {

                // Header layout: title at child 0 and description at child 1, read by those
                // indices in CHeaderViewHolder.
                HEADER -> {
                    val headerTitle = TextView(context).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                        setTypeface(typeface, Typeface.BOLD)
                    }

                    val headerDescription = TextView(context).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        setPadding(0, (viewGap / 3), 0, 0)
                    }

                    val params = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    // No bottom padding, so the first group row's own top padding sets the gap
                    // below the header.
                    view.setPadding(viewGap, viewGap, viewGap, 0)
                    view.addView(headerTitle, params)
                    view.addView(headerDescription, params)

                    // ------------------------

                    return CHeaderViewHolder(view)
                }

                // Group layout: title at 0, description at 1 and a divider at 2; CGroupViewHolder
                // reads only the first two.
                GROUP -> {
                    val headerTitle = TextView(context).apply {
                        gravity = Gravity.START
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                        setTypeface(typeface, Typeface.BOLD)
                    }

                    val headerDescription = TextView(context).apply {
                        gravity = Gravity.START
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    }

                    val params = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    view.setPadding(viewGap, viewGap, viewGap, viewGap / 3)
                    view.addView(headerTitle, params)
                    view.addView(headerDescription, params)
                    view.addView(divider())

                    // ------------------------

                    return CGroupViewHolder(view)
                }

                // Item layout: root, then a card, then a container holding the title row at 0, a
                // divider at 1 and the content area at 2. The title row holds the marker at 0 and
                // a vertical pair of title and label at 1. CItemViewHolder walks these same
                // indices.
                ITEM -> {
                    val card = CardView(context).apply {
                        setCardBackgroundColor(
                            ResourcesCompat.getColor(
                                context.resources,
                                android.R.color.white,
                                context.theme
                            )
                        )
                    }

                    val cardParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(viewGap, viewGap / 3, viewGap, viewGap / 3)
                    }

                    val container = LinearLayoutCompat(context).apply {
                        setPadding(viewGap, viewGap, viewGap, viewGap)
                        orientation = LinearLayoutCompat.VERTICAL
                    }

                    val containerContent = LinearLayoutCompat(context).apply {
                        orientation = LinearLayoutCompat.VERTICAL
                    }

                    val entryTitle = TextView(context).apply {
                        gravity = Gravity.START
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                        setTypeface(typeface, Typeface.BOLD)
                    }

                    val entryDescription = TextView(context).apply {
                        gravity = Gravity.START
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    }

                    val titleContainer = LinearLayoutCompat(context).apply {
                        orientation = LinearLayoutCompat.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    val icon = TextView(context).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 42f)
                        setTypeface(typeface, Typeface.BOLD)
                    }

                    val iconParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginEnd = viewGap
                    }

                    val iconDescription = TextView(context).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    }

                    val titleLines = LinearLayoutCompat(context).apply {
                        orientation = LinearLayoutCompat.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                    }

                    val params = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    view.setPadding(0, 0, 0, viewGap / 3)
                    view.addView(card, cardParams)

                    card.addView(container, params)

                    container.addView(titleContainer, params)
                    // The larger bottom margin separates the title block from the answer controls
                    // that populate adds to the content area.
                    container.addView(divider(marginBottom = viewGap))
                    container.addView(containerContent, params)

                    titleLines.addView(entryTitle, params)
                    titleLines.addView(iconDescription, params)

                    titleContainer.addView(icon, iconParams)
                    titleContainer.addView(titleLines, params)

                    // ------------------------

                    return CItemViewHolder(view)
                }

                else -> CItemViewHolder(view)
            }

        }

        /**
         * Empties the content area when a holder is recycled; populate only builds controls while
         * that area has no children, so without this the holder would show the previous entry's
         * controls and listeners.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            (holder as? CViewHolder)?.removeViews()
        }

        // ----------------

        abstract inner class CViewHolder(
            itemView: View
        ) : ViewHolder(itemView) {

            /**
             * Called on every bind; it must fully overwrite any text or visibility left from the
             * row this holder showed before.
             */
            abstract fun populate(item: CAdapterModel)

            /**
             * Undoes what populate added dynamically, run from onViewRecycled.
             */
            abstract fun removeViews()

        }

        /**
         * The child views are looked up once by index at construction; if the layout order
         * changes, the casts yield null and the ?. calls below do nothing without failing.
         */
        inner class CHeaderViewHolder(
            itemView: View
        ) : CViewHolder(itemView) {

            var title: TextView? =
                ((itemView as? LinearLayoutCompat)?.getChildAt(0) as? TextView)

            var description: TextView? =
                ((itemView as? LinearLayoutCompat)?.getChildAt(1) as? TextView)

            // ----------------

            override fun populate(item: CAdapterModel) {
                title?.text = item.title
                description?.text = item.description

                // Empty texts are hidden with GONE so they take no space, and a non-empty text on
                // a reused holder turns them visible again.
                title?.visibility = if (item.title.length > 0) View.VISIBLE else View.GONE
                description?.visibility = if (item.description.length > 0) View.VISIBLE else View.GONE
            }

            override fun removeViews() {
                // view doesn't add any custom views so there is no need in removing anything
            }

        }

        /**
         * Same lookup and binding as the header holder; the divider at index 2 is left untouched.
         */
        inner class CGroupViewHolder(
            itemView: View
        ) : CViewHolder(itemView) {

            var title: TextView? =
                ((itemView as? LinearLayoutCompat)?.getChildAt(0) as? TextView)

            var description: TextView? =
                ((itemView as? LinearLayoutCompat)?.getChildAt(1) as? TextView)

            // ----------------

            override fun populate(item: CAdapterModel) {
                title?.text = item.title
                description?.text = item.description

                title?.visibility = if (item.title.length > 0) View.VISIBLE else View.GONE
                description?.visibility = if (item.description.length > 0) View.VISIBLE else View.GONE
            }

            override fun removeViews() {
                // view doesn't add any custom views so there is no need in removing anything
            }

        }

        inner class CItemViewHolder(
            itemView: View
        ) : CViewHolder(itemView) {

            var marker: TextView? = null
            var title: TextView? = null
            var label: TextView? = null
            var content: LinearLayoutCompat? = null

            init {
                // Follows the tree built in onCreateViewHolder; index 1 of the container is the
                // divider, which is why the content area is read from index 2.
                val card = (itemView as? LinearLayoutCompat)?.getChildAt(0) as? CardView
                val container = card?.getChildAt(0) as? LinearLayoutCompat

                val titleContainer = container?.getChildAt(0) as? LinearLayoutCompat
                val containerContent = container?.getChildAt(2) as? LinearLayoutCompat

                val titleLines = titleContainer?.getChildAt(1) as? LinearLayoutCompat

                marker = titleContainer?.getChildAt(0) as? TextView
                title = (titleLines?.getChildAt(0) as? TextView)
                label = (titleLines?.getChildAt(1) as? TextView)
                content = containerContent
            }

            // ----------------

            override fun populate(item: CAdapterModel) {

                // A row without an entry, or an entry with a missing or unknown type string,
                // resolves to UNKNOWN.
                val type = EntryType.toEnum(item.entry?.evaluation_entry_type)
                // Only the value 1 marks an entry as required, the same test isEvaluationValid
                // uses.
                val required = item.entry?.is_required == 1

                // ----------------

                val titleAppend = if (required && EntryType.isQuestionType(type)) " *" else ""
                // Required questions get " *" after the title, for example "3. Name *"; INFO and
                // UNKNOWN entries never get it, even when flagged required.
                val titleText = item.title + titleAppend

                title?.text = titleText
                // Visibility is judged on the title without the suffix; every entry title carries
                // its number prefix, so for item rows it is always visible.
                title?.visibility = if (item.title.length > 0) View.VISIBLE else View.GONE

                // ----------------

                marker?.text = when (type) {
                    // Free-text kinds get a "?" marker and all others, including unknown types,
                    // get "!".
                    EntryType.INFO -> "!"
                    EntryType.INPUT -> "?"
                    EntryType.RADIO -> "!"
                    EntryType.TEXT_AREA -> "?"
                    EntryType.CHECKBOX -> "!"
                    else -> "!"
                }

                // Each known type shows a fixed hint label; unknown types get an empty label.
                label?.text = when (type) {
                    EntryType.INFO -> "Informação"
                    EntryType.INPUT -> "Escreva a sua resposta"
                    EntryType.TEXT_AREA -> "Escreva a sua resposta"
                    EntryType.RADIO -> "Selecione uma das opções abaixo"
                    EntryType.CHECKBOX -> "Selecione uma ou várias opções"
                    else -> ""
                }

                // ----------------

                if (item.entry != null) when (type) {

                    // The empty-content check makes building happen once per holder between
                    // recycles; a null content area also fails it, since null does not equal 0, so
                    // nothing is built.
                    EntryType.INFO -> {
                        if (content?.childCount == 0) {
                            val infoContent = TextView(context).apply {
                                gravity = Gravity.START
                                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                                text = item.description
                                visibility = if (item.description.length > 0) View.VISIBLE else View.GONE
                            }

                            content?.addView(infoContent)
                        }
                    }

                    // Radio options sit in one RadioGroup so only one can be checked; the whole
                    // group is disabled once the evaluation is answered.
                    EntryType.RADIO -> {
                        if (content?.childCount == 0) {
                            val contentContainer = RadioGroup(context).apply {
                                isEnabled = !item.isAnswered
                            }

                            item.entry?.options?.forEach { option ->
                                val option_name = option.name
                                val option_id = option.entry_option
                                val option_order = option.entry_order

                                // ----------------

                                val radioButton = RadioButton(context)
                                // Unanswered evaluations use the app's primary color for the
                                // active state; answered ones pass the gray color for both states.
                                val radioButtonTintActive = CompanyPlus.instance.primaryColor
                                val radioButtonTintInactive = ResourcesCompat.getColor(
                                    context.resources,
                                    android.R.color.darker_gray,
                                    context.theme
                                )

                                utils.changeRadioButtonTint(
                                    context,
                                    radioButton,
                                    if (item.isAnswered) radioButtonTintInactive else radioButtonTintActive,
                                    radioButtonTintInactive
                                )

                                // ----------------

                                radioButton.id = option.id ?: 0
                                // Each button is disabled individually too, since disabling the
                                // RadioGroup alone leaves its child buttons enabled.
                                radioButton.isEnabled = !item.isAnswered

                                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                                radioButton.text = option_name
                                // Starts unchecked so only a match against the stored answer below
                                // can check it.
                                radioButton.isChecked = false

                                // The answer's text is matched, so the seeded "12" and the Int 12
                                // a tap stores both check the button whose id is 12.
                                val answer = item.entry?.answer?.toString()
                                if (answer != null && answer.toIntOrNull() == radioButton.id) {
                                    radioButton.isChecked = true
                                }

                                // ----------------

                                contentContainer.addView(radioButton)
                            }

                            // The listener is only attached while editable, so an answered
                            // evaluation's stored answer is never overwritten from here.
                            if (contentContainer.isEnabled) {
                                contentContainer.setOnCheckedChangeListener { group, checkedId ->
                                    for (index in 0 until contentContainer.childCount) {

                                        // Scans the buttons for the one whose id matches checkedId
                                        // and is now checked; a cleared group reports -1, matches
                                        // none, and leaves the answer as it was.
                                        val buttonView = contentContainer.getChildAt(index)
                                        val button = buttonView as? RadioButton

                                        if (button != null && button.id == checkedId && button.isChecked) {
                                            // Stores the option id as an Int, so after a tap
                                            // getAnswers reports an Int even when the seeded
                                            // answer was text.
                                            item.entry?.answer = button.id

                                            break
                                        }

                                    }

                                }
                            }

                            // The group is added only after all buttons are in it, so the content
                            // area holds exactly one child for radio entries.
                            content?.addView(contentContainer)
                        }
                    }

                    // Checkboxes are added straight to the content area, one child per option,
                    // with no group, so several can be checked at once.
                    EntryType.CHECKBOX -> {
                        if (content?.childCount == 0) {
                            item.entry?.options?.forEach { option ->
                                val option_name = option.name
                                val option_id = option.entry_option
                                val option_order = option.entry_order

                                // ----------------

                                val checkBox = CheckBox(context)
                                val checkBoxTintActive = CompanyPlus.instance.primaryColor
                                val checkBoxTintInactive = ResourcesCompat.getColor(
                                    context.resources,
                                    android.R.color.darker_gray,
                                    context.theme
                                )

                                // The same tint helper is used for checkboxes, with the primary
                                // color while editable and gray once answered.
                                utils.changeRadioButtonTint(
                                    context,
                                    checkBox,
                                    if (item.isAnswered) checkBoxTintInactive else checkBoxTintActive,
                                    checkBoxTintInactive
                                )

                                // ----------------

                                checkBox.id = option.id ?: 0
                                // Each checkbox is disabled when the evaluation is answered, which
                                // also skips attaching its listener below.
                                checkBox.isEnabled = !item.isAnswered

                                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                                checkBox.text = option_name
                                checkBox.isChecked = false

                                // A List answer's items are compared, as text, with the id. When the
                                // answer is not a List, the ids in a String answer are tried instead.
                                val answer = item.entry?.answer as? List<*>
                                if (answer?.map { it.toString() }?.contains(checkBox.id.toString()) == true) {
                                    checkBox.isChecked = true
                                } else {
                                    // For example, the text "[3, 5]" splits into "", "3", "5" and
                                    // "", so the checkboxes with ids 3 and 5 are checked; the
                                    // empty pieces match no id.
                                    val answer = item.entry?.answer as? String
                                    if (answer?.split(Regex("\\D+"))?.contains(checkBox.id.toString()) == true) {
                                        checkBox.isChecked = true
                                    }
                                }

                                // ----------------

                                if (checkBox.isEnabled) {
                                    // Rebuilds the list from the ids of the stored answer, a List
                                    // or a String, then adds or removes this id. For example, [3]
                                    // and checking 5 gives [3, 5]; unchecking 3 gives [5];
                                    // unchecking 5 gives null. An empty selection becomes null so
                                    // getAnswers leaves the entry out and a required checkbox fails
                                    // validation.
                                    checkBox.setOnCheckedChangeListener { compoundButton, checked ->
                                        val old_answer = (item.entry?.answer as? List<*>
                                            ?: (item.entry?.answer as? String)?.split(Regex("\\D+")))
                                            ?.mapNotNull { it.toString().toIntOrNull() }

                                        val buttonId = compoundButton.id
                                        // mapNotNull above turns every stored id into an Int,
                                        // dropping pieces that are not numbers, so a seeded text
                                        // list and a list built by taps are compared the same way.
                                        val answers = mutableListOf<Any?>()

                                        old_answer?.let { answers.addAll(it) }

                                        // Skipping an id that is already listed keeps each id at
                                        // most once, even if the stored answer already held it.
                                        if (!answers.contains(buttonId))
                                            answers.add(buttonId)

                                        if (!checked)
                                            // The list is of Any?, so remove(buttonId) removes the
                                            // value equal to the id rather than the element at
                                            // that index.
                                            answers.remove(buttonId)

                                        item.entry?.answer = if (answers.isNotEmpty()) answers.toList() else null
                                    }
                                }

                                // ----------------

                                content?.addView(checkBox)
                            }
                        }
                    }

                    // A single EditText, disabled and drawn with the disabled background once the
                    // evaluation is answered.
                    EntryType.TEXT_AREA -> {
                        if (content?.childCount == 0) {
                            val contentContainerInput = EditText(context).apply {
                                background = ResourcesCompat.getDrawable(
                                    this@CEvaluationView.resources,
                                    if (item.isAnswered) R.drawable.ic_input_background_disable else R.drawable.ic_input_background_enable,
                                    context.theme
                                )

                                isEnabled = !item.isAnswered

                                setTextColor(
                                    ResourcesCompat.getColor(
                                        this@CEvaluationView.resources,
                                        android.R.color.black,
                                        context.theme
                                    )
                                )

                                if (item.isAnswered) {
                                    setText(item.entry!!.answer as? String ?: "")
                                }

                                hint = "Escreva a sua resposta..."
                            }

                            // The field's id is the entry id, or 0 when the entry has none.
                            contentContainerInput.id = item.entry?.id ?: 0
                            // Seeds the field from the stored answer in every case; an answer that
                            // is not a String, such as an Int, shows as empty.
                            contentContainerInput.setText(item.entry?.answer as? String ?: "")

                            // Set after the seeded text, so the 255-character limit applies to
                            // later edits and does not cut a longer stored answer.
                            contentContainerInput.filters = arrayOf(
                                InputFilter.LengthFilter(255)
                            )

                            // The watcher is added after the seeding, so setting the initial text
                            // does not fire it; answered evaluations get no watcher at all.
                            if (contentContainerInput.isEnabled) {
                                contentContainerInput.addTextChangedListener(answerWatcher(item))
                            }

                            // Padding is applied after the background drawable is set, because
                            // assigning a background can replace the view's padding with the
                            // drawable's own.
                            contentContainerInput.setPadding(
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt()
                            )

                            content?.addView(
                                contentContainerInput,
                                LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            )
                        }
                    }

                    // Built the same way as the text-area field: same background choice,
                    // 255-character limit and watcher, and only the marker and label lines above
                    // tell the two apart.
                    EntryType.INPUT -> {
                        if (content?.childCount == 0) {
                            val contentContainerInput = EditText(context).apply {
                                background = ResourcesCompat.getDrawable(
                                    this@CEvaluationView.resources,
                                    if (item.isAnswered) R.drawable.ic_input_background_disable else R.drawable.ic_input_background_enable,
                                    context.theme
                                )

                                isEnabled = !item.isAnswered

                                setTextColor(
                                    ResourcesCompat.getColor(
                                        this@CEvaluationView.resources,
                                        android.R.color.black,
                                        context.theme
                                    )
                                )

                                if (item.isAnswered)
                                    // The text is set again after this block from the same answer,
                                    // so that later call decides what the field shows.
                                    setText(item.entry!!.answer as? String ?: "")

                                hint = "Escreva a sua resposta..."
                            }

                            contentContainerInput.id = item.entry?.id ?: 0
                            contentContainerInput.setText(item.entry?.answer as? String ?: "")

                            contentContainerInput.filters = arrayOf(
                                InputFilter.LengthFilter(255)
                            )

                            if (contentContainerInput.isEnabled) {
                                contentContainerInput.addTextChangedListener(answerWatcher(item))
                            }

                            contentContainerInput.setPadding(
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt(),
                                getDpToPx(12f).roundToInt()
                            )

                            content?.addView(
                                contentContainerInput,
                                LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            )
                        }
                    }

                    else -> {}
                }

            }

            // Stores the typed text as the entry's answer
            private fun answerWatcher(item: CAdapterModel): TextWatcher = object : TextWatcher {

                // Only afterTextChanged is needed, since it sees the whole final text.
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Empty text clears the answer, so getAnswers leaves the entry out.
                override fun afterTextChanged(s: Editable?) {
                    item.entry?.answer = if (!s.isNullOrEmpty()) s.toString() else null
                }

            }

            /**
             * Clears only the dynamic controls; the marker, title and label are rewritten by the
             * next populate.
             */
            override fun removeViews() {
                content?.removeAllViews()
            }

        }

    }

    /**
     * One list row: viewType is HEADER, GROUP or ITEM, and only ITEM rows carry an entry. The
     * entry is shared with the evaluation, so answers written through it are what getAnswers
     * reads.
     */
    inner class CAdapterModel(
        var viewType: Int,
        var title: String,
        var description: String,
        var isAnswered: Boolean,
        val entry: Entry? = null
    )

}
