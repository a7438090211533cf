/*
 * Shows a full-screen dialog for adding or editing a note with a title, a description and a
 * background color picked from a row of swatches. onCreate builds the NColor list from the hex
 * strings in colors, and onViewCreated adds one ImageView per NColor, preselecting the one that
 * matches color. The save handler is chosen once, depending on whether noteId, title, message and
 * color were all set before the view was created. The result goes to listener through onNewNote or
 * onUpdateNote, and then the dialog dismisses itself.
 */
package pt.norvatra.companyplus.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.children
import androidx.fragment.app.DialogFragment

import com.google.android.flexbox.FlexboxLayout

import kotlin.math.absoluteValue
import kotlin.math.roundToInt

import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.helpers.views.CInputView
import pt.norvatra.companyplus.toast

class NoteDialogFragment : DialogFragment() {

    lateinit var etNoteTitle: CInputView
    lateinit var etNoteDescription: CInputView
    lateinit var colorsFL: FlexboxLayout
    lateinit var btnSave: Button

    /**
     * Default palette of hex strings, parsed through NColor.colorInt; used only when mNColors is
     * still empty in onCreate.
     */
    var colors = listOf("#FFFFE0", "#FFE0E0", "#E0FFE7", "#E0F8FF")
    /**
     * Can be assigned before onCreate to supply a different palette, since it is only rebuilt from
     * colors when empty.
     */
    var mNColors: List<NColor> = emptyList()
    /**
     * Compared case-insensitively with NColor.color in onViewCreated to preselect a swatch, and
     * used to detect an unchanged color when editing.
     */
    var color: String? = null
    var noteId: String? = null
    var title: String? = null
    var message: String? = null
    var listener: NoteDialogListener? = null

    /**
     * The getter builds a new listener on each access; each click sets isSelected on the NColor
     * matching the clicked view and clears it on the others.
     */
    private val onColorClick: View.OnClickListener
        get() = View.OnClickListener { view ->
            for (nColor in mNColors) {
                // Matching works because onViewCreated gives each swatch the same absolute
                // colorInt as its view id.
                nColor.isSelected = view.id == nColor.colorInt.absoluteValue
                if (nColor.isSelected) view.setBackgroundResource(R.drawable.ic_rect_outline_black)
            }

            // Resets every swatch background so that only the clicked one keeps the outline.
            if (colorsFL.childCount > 0) {
                colorsFL.children.forEach { child ->
                    child.setBackgroundResource(
                        if (child.id == view.id) R.drawable.ic_rect_outline_black
                        else 0
                    )
                }
            }
        }

    /**
     * Falls back to the first NColor and then to the first hex in colors, so with nothing selected
     * the default palette yields "#FFFFE0".
     */
    private val selectedColor: String
        get() = mNColors.firstOrNull { it.isSelected }?.color
            ?: mNColors.getOrNull(index = 0)?.color
            ?: colors.first()

    /**
     * Edit mode needs all four values non-null and non-empty; a noteId with a blank message still
     * opens in add mode.
     */
    private val isEditEnable: Boolean
        get() = !(noteId.isNullOrEmpty() || title.isNullOrEmpty() || message.isNullOrEmpty() || color.isNullOrEmpty())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?. chain does nothing when no dialog exists yet.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // The style has to be set before the dialog is created, which is why it is set in
        // onCreate.
        setStyle(STYLE_NO_FRAME, R.style.FSDialogThemeDark)
        if (mNColors.isEmpty()) mNColors =
            colors.mapIndexed { index, color ->
                NColor(
                    id = index,
                    color = color,
                    isSelected = index == 0
                )
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_note, container, false)

    override fun onResume() {
        super.onResume()

        // Stretches the window to full screen on each resume, and the attributes are assigned back
        // so that the window applies them.
        val attrs = dialog?.window?.attributes
        attrs?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attrs?.height = ViewGroup.LayoutParams.MATCH_PARENT

        attrs?.let { dialog?.window?.attributes = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etNoteTitle = view.findViewById(R.id.etNoteTitle)
        etNoteDescription = view.findViewById(R.id.etNoteDescription)
        colorsFL = view.findViewById(R.id.colorsFL)
        btnSave = view.findViewById(R.id.btnSave)

        // Swatches are built only once, so a view that already has children keeps its existing
        // swatches and selection.
        if (colorsFL.childCount == 0) run {
            // 40dp squares with 8dp margins and a 1dp padding that leaves a thin ring where the
            // outline background shows.
            val sizeInPx = getDpToPx(40f).roundToInt()
            val mainMarginInPx = getDpToPx(8f).roundToInt()
            val imgPadding = getDpToPx(1f).roundToInt()
            // When color matches no NColor, nothing is selected and selectedColor falls back to
            // the first entry.
            color?.let { noteColor ->
                mNColors.forEach { it.isSelected = it.color.equals(noteColor, ignoreCase = true) }
            }
            mNColors.forEach {
                ImageView(context).also { iv ->
                    // The swatch's view id is derived from its color so clicks can be matched back to an NColor.
                    iv.id = it.colorInt.absoluteValue
                    iv.setImageDrawable(ColorDrawable(it.colorInt))
                    iv.setBackgroundResource(if (it.isSelected) R.drawable.ic_rect_outline_black else 0)
                    iv.setPadding(imgPadding, imgPadding, imgPadding, imgPadding)
                    iv.setOnClickListener(onColorClick)
                    val layoutParams = LinearLayout.LayoutParams(sizeInPx, sizeInPx).also {
                        it.setMargins(mainMarginInPx, mainMarginInPx, mainMarginInPx, mainMarginInPx)
                    }
                    colorsFL.addView(iv, layoutParams)
                }
            }
        }

        // Tints the save button with the app-wide primary color.
        btnSave.backgroundTintList = ColorStateList.valueOf(CompanyPlus.instance.primaryColor)

        // The mode is fixed here, so changing noteId or the other fields later does not switch the
        // handler.
        val saveListener = if (isEditEnable) {
            etNoteTitle.etInput.setText(title)
            etNoteDescription.etInput.setText(message)
            btnSave.text = "${getString(R.string.edit)} ${getString(R.string.note)}"
            View.OnClickListener {
                val id = noteId.orEmpty()

                val input = listOf(
                    etNoteTitle.etInput.text.toString(),
                    etNoteDescription.etInput.text.toString()
                )

                val color = selectedColor

                // An unchanged title, message and color closes the dialog without calling
                // listener; an empty field shows a toast and keeps the dialog open.
                when {
                    id.isEmpty() -> dismiss()
                    (input.first() == title && input.last() == message && color == this.color) -> dismiss()
                    // The placeholder gets "title" in lowercase if the title is empty, otherwise
                    // "message", so when both are empty the title is named.
                    input.any { it.isEmpty() } -> context?.toast(
                        getString(R.string.invalid_note_input)
                            .format(
                                (if (input.first().isEmpty()) getString(R.string.title)
                                else getString(R.string.message)).lowercase()
                            )
                    )

                    else -> {
                        // The color passed on is the hex string of the selected swatch, not its
                        // parsed int.
                        listener?.onUpdateNote(id, input.first(), input.last(), color)
                        dismiss()
                    }
                }
            }
        } else {
            btnSave.text = "${getString(R.string.add)} ${getString(R.string.note)}"
            View.OnClickListener {
                val input = listOf(
                    etNoteTitle.etInput.text.toString(),
                    etNoteDescription.etInput.text.toString()
                )
                // Add mode runs the same empty-field check but has no unchanged-input shortcut.
                if (input.any { it.isEmpty() }) {
                    context?.toast(
                        getString(R.string.invalid_note_input)
                            .format(
                                (if (input.first().isEmpty()) getString(R.string.title)
                                else getString(R.string.message)).lowercase()
                            )
                    )
                } else {
                    listener?.onNewNote(input.first(), input.last(), selectedColor)
                    dismiss()
                }
            }
        }

        btnSave.setOnClickListener(saveListener)

        // A tap on the root view that no child consumes closes the dialog when it is cancelable.
        if (isCancelable) view.setOnClickListener { dismiss() }
    }

    /**
     * Palette entry whose mutable isSelected is shared by the click handler and selectedColor; id
     * holds the palette index, while view ids come from colorInt.
     */
    @Suppress("PropertyName")
    class NColor(
        val id: Int,
        val color: String,
        var isSelected: Boolean
    ) {
        /**
         * Parsed again on each access; a string that Color.parseColor rejects logs the exception
         * and yields white.
         */
        val colorInt: Int
            get() = try {
                Color.parseColor(color)
            } catch (exc: Exception) {
                exc.printStackTrace()
                Color.WHITE
            }
    }

    /**
     * Receives the title, description and hex color of a new or edited note.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    interface NoteDialogListener {
        fun onNewNote(title: String, description: String, color: String)
        fun onUpdateNote(id: String, title: String, description: String, color: String)
    }

    companion object {
        /**
         * Holds the class simple name, "NoteDialogFragment".
         */
        var tag: String? = NoteDialogFragment::class.java.simpleName
    }
}
