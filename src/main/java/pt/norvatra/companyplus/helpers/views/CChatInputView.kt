package pt.norvatra.companyplus.helpers.views

import android.Manifest
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.helpers.enums.PermissionType

/**
 * The conversation's input bar: a text field with its send button, and buttons for a photo from
 * the camera, a picture from the gallery, a document and a GIF. Attachments are asked for with the
 * permissions they need, which the listener checks or requests before opening the picker: the
 * camera's; the gallery and document pickers hand over what is picked and need none (storage
 * permissions are never granted from API 33 on).
 */
class CChatInputView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

    lateinit var etInput: EditText
    lateinit var btnSend: ImageButton
    lateinit var btnCamera: ImageButton
    lateinit var btnGallery: ImageButton
    lateinit var btnDocument: ImageButton
    lateinit var btnGif: TextView

    private var listener: CChatInputViewListener? = null

    interface CChatInputViewListener {
        fun onAttachmentRequest(permissions: Array<String>, permissionType: PermissionType)
        fun onSend(input: String)
        fun openGif()
    }

    init {
        View.inflate(context, R.layout.cview_chat_input, this)

        etInput = findViewById(R.id.etInput)
        btnSend = findViewById(R.id.btnSend)
        btnCamera = findViewById(R.id.btnCamera)
        btnGallery = findViewById(R.id.btnGallery)
        btnDocument = findViewById(R.id.btnDocument)
        btnGif = findViewById(R.id.btnGif)

        // The typed text is handed over and the field cleared for the next message.
        btnSend.setOnClickListener {
            val input = etInput.text.toString()
            etInput.setText("")
            listener?.onSend(input)
        }
        btnCamera.setOnClickListener {
            listener?.onAttachmentRequest(arrayOf(Manifest.permission.CAMERA), PermissionType.CAMERA_PERMISSION)
        }
        btnGallery.setOnClickListener {
            listener?.onAttachmentRequest(emptyArray(), PermissionType.GALLERY_PERMISSION)
        }
        btnDocument.setOnClickListener {
            listener?.onAttachmentRequest(emptyArray(), PermissionType.DOCUMENT_PERMISSION)
        }
        btnGif.setOnClickListener {
            listener?.openGif()
        }
    }

    fun setListener(listener: CChatInputViewListener?) {
        this.listener = listener
    }
}
