/*
 * Loads an evaluation form from the web service by its ID, shows it as a CEvaluationView and posts
 * the collected answers back. It can also build extra quiz items through a settings dialog.
 * onCreate reads the ID extra, wires the buttons and fetches when the ID is positive.
 * getEvaluation stores the result in selectedEvaluation and calls loadForm, which replaces the
 * content with the form. submitEvaluation validates the first child of content, posts the answers
 * and fetches again on success so the form rebuilds. CDialogModel reads group names from
 * selectedEvaluation, so its group spinner only appears after a successful fetch.
 */
package pt.norvatra.companyplus.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.flexbox.FlexboxLayout
import java.util.Locale
import kotlin.math.roundToInt
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.applyTextColor
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CEvaluationView
import pt.norvatra.companyplus.helpers.views.CQuizItemView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.evaluation.EvaluationResponse
import pt.norvatra.companyplus.ws.model.evaluation.Group
import pt.norvatra.companyplus.ws.model.evaluation.SelectedEvaluation
import pt.norvatra.companyplus.ws.model.evaluation.SubmitEvaluationRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EvaluationActivity : BaseActivity() {
    private val tag = EvaluationActivity::class.java.simpleName

    /**
     * Intent key for the evaluation ID; when it is absent, evaluationID stays 0 and nothing is
     * fetched.
     */
    companion object { const val EXTRA_EVALUATION_ID = "evaluation_id" }

    /**
     * Used as the path ID by both getEvaluation and submitEvaluation; 0 means no evaluation was
     * supplied.
     */
    private var evaluationID = 0

    lateinit var add : Button
    lateinit var load : Button
    lateinit var clear : Button
    lateinit var answers : Button
    lateinit var submit : Button
    /**
     * Holds either the loaded evaluation view or items added through the dialog; submitEvaluation
     * and collectAnswers read evaluations back from its children.
     */
    lateinit var content : FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)

        if (intent.hasExtra(EXTRA_EVALUATION_ID))
            evaluationID = intent.getIntExtra(EXTRA_EVALUATION_ID, 0)

        add         = findViewById(R.id.add)
        load        = findViewById(R.id.load)
        clear       = findViewById(R.id.clear)
        submit      = findViewById(R.id.submit)
        answers     = findViewById(R.id.answers)
        content     = findViewById(R.id.content)

        val flexboxLayout : FlexboxLayout = findViewById(R.id.options)
        flexboxLayout.visibility = View.GONE

        //Apply Colors
        submit.backgroundTintList = ColorStateList.valueOf(CompanyPlus.instance.primaryColor)
        submit.setTextColor( ResourcesCompat.getColor(resources, android.R.color.white, theme) )

        // Stays hidden until loadForm finds an evaluation that is not yet answered.
        submit.visibility = View.GONE

        add.setOnClickListener { optionsDialog() }
        load.setOnClickListener { loadForm() }
        // Empties the container, so collectAnswers afterwards returns an empty map and
        // submitEvaluation fails its validity check.
        clear.setOnClickListener { content.removeAllViews() }
        answers.setOnClickListener { toast(collectAnswers().toString()) }
        submit.setOnClickListener { submitEvaluation() }

        // Only positive IDs trigger a fetch, so a 0 default or a negative extra leaves the screen
        // empty.
        if (evaluationID > 0)
            getEvaluation()
    }

    /**
     * Last evaluation received from the service; null until getEvaluation succeeds. It is read by
     * loadForm, getGroupsFromJson and getGroupsNames.
     */
    private var selectedEvaluation: SelectedEvaluation? = null

    private fun loadForm() {
        try {
            // Returns early before any fetch has succeeded, so the load button does nothing until
            // data exists.
            val selectedEvaluation: SelectedEvaluation = selectedEvaluation ?: return

            // A missing is_answered counts as unanswered, which shows the submit button.
            val answered: Boolean = selectedEvaluation.selectedEvaluation?.is_answered ?: false

            // Clearing first keeps exactly one evaluation view at index 0, where submitEvaluation
            // looks for it.
            content.removeAllViews()
            submit.visibility = if (answered) View.GONE else View.VISIBLE

            val view = CEvaluationView(this, selectedEvaluation)
            content.addView(view)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The dialog layout is inflated with a null root because AlertDialog attaches it itself.
     */
    @SuppressLint("InflateParams")
    private fun optionsDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_view_settings, null)
        // The position of each entry becomes the id of its radio button in CDialogModel, and that
        // position maps the checked button back to a type string. Reordering this list therefore
        // changes which type each button means.
        val options = arrayListOf("info", "input", "radio", "textarea")
        val dialogModel = CDialogModel(view, options)
        val map = HashMap<String, Any>()

        val dialog = AlertDialog.Builder(this)
            .setTitle("Adicionar campo")
            .setView(view)
            .setNegativeButton(getString(R.string.cancel)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
            .setPositiveButton(getString(R.string.add), null).create()
        val coloredDialog = dialog.applyTextColor(CompanyPlus.instance.primaryColor)
        coloredDialog.setOnShowListener {
            val button = coloredDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button?.setOnClickListener {
                // Is -1 when no type is checked, and getOrNull then passes null to toEnum.
                val index = dialogModel.getCheckedItemPosition()
                val entryType = CQuizItemView.EntryType.toEnum(dialogModel.options?.getOrNull(index))
                val title = dialogModel.getTitle
                val radios = dialogModel.getRadioButtons

                // An empty title is rejected. A radio item needs at least two non-empty option
                // texts, because getRadioButtons drops blank rows.
                if (title.isEmpty()) {
                    toast("Must have title/description!")
                    return@setOnClickListener
                } else if (entryType == CQuizItemView.EntryType.RADIO && radios.size < 2) {
                    toast("Must have multiple options!")
                    return@setOnClickListener
                }

                coloredDialog.dismiss()

                map["title"] = dialogModel.getTitle
                map["description"] = dialogModel.getDescription
                map["mandatory"] = dialogModel.isMandatory

                // Only INPUT and TEXT_AREA store maxChars, and RADIO stores its options. Any other
                // type clears the map, so for INFO the mandatory flag reads back as false and the
                // item is not mandatory.
                when (entryType) {
                    CQuizItemView.EntryType.INPUT,
                    CQuizItemView.EntryType.TEXT_AREA -> map["maxChars"] = dialogModel.getMaxChars
                    CQuizItemView.EntryType.RADIO -> if (radios.isNotEmpty())
                        map["radioButtons"] = radios
                    else -> map.clear()
                }

                // The mandatory flag and maxChars are read back from the map; maxChars falls back
                // to 255 when it was never stored.
                val itemView = CQuizItemView(
                    this,
                    dialogModel.getTitle,
                    dialogModel.getDescription,
                    dialogModel.getRadioButtons,
                    entryType, 2, false,
                    map["mandatory"] == true, map["maxChars"] as? Int ?: 255)

                view.context.toast("TODO: group entries ordering")
                // The item is appended after whatever content already holds, so an evaluation view
                // loaded earlier stays at index 0.
                content.addView(itemView)
            }
        }
        coloredDialog.show()
    }

    /**
     * Inner so that it can use the activity's layoutInflater, getString and group helpers. Every
     * lookup is nullable, so a layout lacking an id simply disables that part of the dialog.
     */
    inner class CDialogModel(val view: View, var options: List<String>?) {
        val radioGroup      : RadioGroup?        = view.findViewById(R.id.radioGroup)
        val content         : LinearLayoutCompat? = view.findViewById(R.id.content)
        val title           : EditText?          = view.findViewById(R.id.title)
        val description     : EditText?          = view.findViewById(R.id.description)
        val addRadio        : Button?            = view.findViewById(R.id.addRadio)
        val radioContent    : LinearLayoutCompat? = view.findViewById(R.id.radioContent)
        val maxChars        : EditText?          = view.findViewById(R.id.maxChars)
        val spinner         : Spinner?           = view.findViewById(R.id.spinner)
        val mandatory       : CheckBox?          = view.findViewById(R.id.mandatory)

        init {
            // The field area stays hidden until a known entry type is checked.
            content?.visibility = View.GONE

            if (mandatory != null)
                utils.changeRadioButtonTint(
                        view.context, mandatory,
                        CompanyPlus.instance.primaryColor,
                        ResourcesCompat.getColor(view.context.resources, android.R.color.darker_gray, view.context.theme)
                )

            // Each click adds one option row. getRadioButtons expects the row root to be a
            // RelativeLayout whose first child is the EditText.
            addRadio?.setOnClickListener {
                val dialogView = layoutInflater.inflate(R.layout.dialog_view_radio_input, null)
                val entryText: EditText? = dialogView?.findViewById(R.id.radioInput)
                val remove: ImageButton? = dialogView?.findViewById(R.id.radioClose)

                entryText?.hint = getString(R.string.answer)

                remove?.setOnClickListener {
                    // The close button's parent is taken as the row, so the whole row is removed
                    // from radioContent.
                    val relativeLayout = it.parent as? RelativeLayout
                    radioContent?.removeView(relativeLayout)
                }

                radioContent?.addView(dialogView)
            }

            // Main Group selection
            spinner?.visibility = View.GONE
            // Is empty before a fetch has succeeded, and in that case the spinner stays hidden.
            val items: List<String> = getGroupsNames()

            if (items.isNotEmpty()) {
                val adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, items)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner?.adapter = adapter
                spinner?.visibility = View.VISIBLE
            }

            // Entry type selection
            radioGroup?.visibility = View.GONE

            // Each button's id is its index in options. For example "radio" gets id 2 and the
            // label "RADIO". indexOf returns the first match, so duplicate option strings would
            // share one id.
            if ((options ?: emptyList()).isNotEmpty()) {
                for (item in options ?: emptyList()) {
                    val radio = RadioButton(view.context)
                    radio.text = item.uppercase(Locale.ROOT)
                    radio.isChecked = false
                    radio.id = (options?.indexOf(item) ?: 0)
                    radio.setPadding(0, getDpToPx(12f).roundToInt(), 0, getDpToPx(12f).roundToInt())

                    utils.changeRadioButtonTint(
                        view.context, radio,
                        CompanyPlus.instance.primaryColor,
                        ResourcesCompat.getColor(view.context.resources, android.R.color.darker_gray, view.context.theme)
                    )

                    radioGroup?.addView(radio)
                }
                radioGroup?.visibility = View.VISIBLE
            }

            // The id passed here equals the option index, which turns the check back into a type
            // string. Every visibility is reset before the matching fields are shown.
            radioGroup?.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { _, id ->
                var validType = CQuizItemView.EntryType.toEnum(options?.getOrNull(id)) != CQuizItemView.EntryType.UNKNOWN
                maxChars?.visibility = View.GONE
                radioContent?.visibility = View.GONE
                addRadio?.visibility = View.GONE
                mandatory?.visibility = View.VISIBLE

                when (CQuizItemView.EntryType.toEnum(options?.getOrNull(id))) {
                    CQuizItemView.EntryType.INFO -> {
                        mandatory?.visibility = View.GONE
                    }
                    CQuizItemView.EntryType.INPUT -> {
                        maxChars?.visibility = View.VISIBLE
                    }
                    CQuizItemView.EntryType.TEXT_AREA -> {
                        maxChars?.visibility = View.VISIBLE
                    }
                    CQuizItemView.EntryType.RADIO -> {
                        addRadio?.visibility = View.VISIBLE
                        radioContent?.visibility = View.VISIBLE
                    }
                    else -> validType = false
                }

                // Titles and the other fields appear only for a recognised type; for anything else
                // validType was set false above.
                content?.visibility = if (validType) View.VISIBLE else View.GONE
            })
        }

        /**
         * Matches the spinner's text against group names case-insensitively and returns the first
         * match. It returns null when nothing matches, including when no spinner or selection
         * exists.
         */
        val getSelectedGroup: Group?
            get() {
                val groupName = spinner?.selectedItem.toString()
                val groups: List<Group> = getGroupsFromJson()
                for (group in groups) {
                    if (group.name.equals(groupName, ignoreCase = true))
                        return group
                }
                return null
            }

        val isMandatory: Boolean
            get() = mandatory?.isChecked ?: false

        /**
         * Empty or non-numeric text gives 255. For example "40" gives 40 and "abc" gives 255.
         */
        val getMaxChars: Int
            get() {
                val value = maxChars?.text.toString()
                return value.toIntOrNull() ?: 255
            }

        val getDescription: String
            get() = description?.text.toString()

        /**
         * Returns the index of the first checked child, or -1 when none is checked. This equals
         * the option index because the buttons were added in the order of options.
         */
        fun getCheckedItemPosition(): Int {
            val count: Int = radioGroup?.childCount ?: 0
            if (count > 0) {
                for (index in 0 until count) {
                    val buttonContainer = radioGroup?.getChildAt(index)
                    val buttonView = buttonContainer as? RadioButton
                    if (buttonView?.isChecked == true)
                        return index
                }
            }
            return -1
        }

        /**
         * Collects each row's text in row order and skips blank ones. For example rows "A", "",
         * "B" give ["A", "B"], which passes the two-option check.
         */
        val getRadioButtons: List<String>
            get() {
                val tempList = mutableListOf<String>()
                val count: Int = radioContent?.childCount ?: 0
                if (count > 0) {
                    for (index in 0 until count) {
                        val buttonContainer = radioContent?.getChildAt(index)
                        val relativeLayout  = buttonContainer as? RelativeLayout
                        val editText        = relativeLayout?.getChildAt(0) as? EditText
                        val text            = editText?.text.toString()
                        if (text.isNotEmpty())
                            tempList.add(text)
                    }
                }
                return tempList.toList()
            }

        val getTitle: String
            get() = title?.text.toString()
    }

    /**
     * The answers are gathered before validation. The user ID falls back to 0 when user details
     * are missing or not numeric.
     */
    private fun submitEvaluation() {
        val answers : Map<String, Any> = collectAnswers()
        val userId  : Int = CompanyPlus.instance.baseUserDetails?.id?.toIntOrNull() ?: 0

        // Only the first child is checked; if it is not an evaluation view, isValid is false and
        // the snackbar is shown.
        val view    : View? = content.getChildAt(0)
        val evaluation : CEvaluationView? = view as? CEvaluationView
        val isValid : Boolean = evaluation?.isEvaluationValid() ?: false

        if (!isValid) {
            utils.snack(this, getString(R.string.evaluation_answers_required))?.show()
            return
        }

        // If ApiUtils.get() returns null, nothing is sent and no message appears. Network failures
        // are only logged.
        ApiUtils.get()?.submitEvaluation(evaluationID, SubmitEvaluationRequest(answers, userId))?.enqueue(object : Callback<StatusResponse> {
            override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // Prefers the server's status message and otherwise uses the local success
                    // string with an exclamation mark.
                    val message = body?.status?.message ?: "${getString(R.string.evaluation_answers_submitted)}!"
                    utils.snack(this@EvaluationActivity, message)?.show()
                    // Fetches again so that loadForm rebuilds the form; if the evaluation now
                    // reports answered, submit is hidden.
                    getEvaluation()
                }
            }
        })
    }

    /**
     * Answers are not merged. The last evaluation view that has answers replaces any earlier
     * result, and the map stays empty when no view qualifies.
     */
    private fun collectAnswers(): Map<String, Any> {
        var data : Map<String, Any> = emptyMap()

        if (content.childCount > 0) {
            for (i in 0 until content.childCount) {
                val view = content.getChildAt(i)
                val evaluation = view as? CEvaluationView
                if (evaluation?.hasAnswers == true)
                    data = evaluation.getAnswers()
            }
        }
        return data.toMap()
    }

    /**
     * On a successful response the body's data is stored even when null, and loadForm then returns
     * early, leaving the previous view in place. Non-successful HTTP responses are ignored, and
     * only transport failures show the error snackbar.
     */
    private fun getEvaluation() {
        ApiUtils.get()?.getEvaluationById(evaluationID)?.enqueue(object : Callback<EvaluationResponse> {
            override fun onFailure(call: Call<EvaluationResponse>, t: Throwable) {
                t.printStackTrace()
                utils.snack(this@EvaluationActivity, "Error on API WS")?.show()
            }

            override fun onResponse(call: Call<EvaluationResponse>, response: Response<EvaluationResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    selectedEvaluation = body?.data
                    loadForm()
                }
            }
        })
    }

    /**
     * Returns the fetched groups with entries set to null on each one. It returns an empty list
     * when nothing is loaded or an exception occurs.
     */
    fun getGroupsFromJson(): List<Group> {
        try {
            val data: List<Group> = selectedEvaluation?.groups ?: emptyList()
            if (data.isNotEmpty()) {
                for (group in data)
                    group.entries = null
                return data
            }
        } catch (e: Exception) { e.printStackTrace() }

        return emptyList()
    }

    /**
     * Supplies the dialog spinner; groups with null or empty names are skipped, so the spinner
     * positions need not match the group list indexes.
     */
    fun getGroupsNames(): List<String> {
        try {
            val tempList : MutableList<String> = mutableListOf()
            val data : List<Group> = selectedEvaluation?.groups ?: emptyList()
            if (data.isNotEmpty()) {
                for (item in data) {
                    val name = item.name ?: ""
                    if (name.isNotEmpty())
                        tempList.add(name)
                }
            }
            return tempList
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

}
