package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import pt.norvatra.companyplus.R

/**
 * A text field with an optional button at its end. The layout that uses it may give
 * android:hint and android:inputType, which go to the field. A tap on the button reaches the
 * listener.
 */
class CInputView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr) {

    lateinit var etInput: EditText
    lateinit var btnAction: ImageButton

    private var listener: CInputViewListener? = null

    interface CInputViewListener {
        fun onClick(view: View)
    }

    init {
        View.inflate(context, R.layout.cview_input, this)

        etInput = findViewById(R.id.etInput)
        btnAction = findViewById(R.id.btnAction)

        // The attribute ids must be in ascending order: hint (0x01010150) before inputType
        // (0x01010220).
        val typedArray = context.obtainStyledAttributes(
            attributeSet,
            intArrayOf(android.R.attr.hint, android.R.attr.inputType),
            defStyleAttr, 0
        )
        try {
            etInput.hint = typedArray.getText(0)
            etInput.inputType = typedArray.getInt(1, InputType.TYPE_CLASS_TEXT)
        } finally {
            typedArray.recycle()
        }

        btnAction.setOnClickListener { view -> listener?.onClick(view) }
    }

    fun setButtonVisibility(visible: Boolean) {
        btnAction.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setListener(listener: CInputViewListener?) {
        this.listener = listener
    }
}
