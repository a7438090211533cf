/*
 * Shows a full-screen dialog with a signature pad and Clear and Save buttons, and hands the result
 * to listener when the dialog is dismissed. Save stores a transparent bitmap of the drawing before
 * dismissing. Clear empties both the pad and the stored bitmap. Any other dismissal reports
 * whatever is stored at that moment, which is null unless Save was pressed. The two buttons are
 * enabled or disabled to match whether the pad holds any strokes.
 */
package pt.norvatra.companyplus.fragments

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import se.warting.signaturecore.utils.SignedListener

import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getScreenWidth
import se.warting.signatureview.views.SignaturePad

@Suppress("SameParameterValue")
class SignatureDialogFragment : DialogFragment() {

    private var signature: Bitmap? = null

    lateinit var signaturePad: SignaturePad
    lateinit var btnClear: Button
    lateinit var btnSave: Button

    var listener: OnSignatureListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FSDialogThemeDark)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_signature_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signaturePad = view.findViewById(R.id.signaturePad)
        btnClear = view.findViewById(R.id.btnClear)
        btnSave = view.findViewById(R.id.btnSave)

        context?.let { mCtx ->
            val mLayoutParams = signaturePad.layoutParams
            // The pad height is one third of the screen width, so a 1080px-wide screen gives
            // 360px.
            mLayoutParams.height = mCtx.getScreenWidth() / 3
            signaturePad.layoutParams = mLayoutParams
        }

        signaturePad.setOnSignedListener(object : SignedListener {
            override fun onStartSigning() = Unit

            // onSigned and onClear both sync the buttons to the pad's emptiness, so an empty pad
            // cannot be saved.
            override fun onSigned() {
                btnClear.isEnabled = signaturePad.isEmpty.not()
                btnSave.isEnabled = signaturePad.isEmpty.not()
            }

            override fun onClear() {
                btnClear.isEnabled = signaturePad.isEmpty.not()
                btnSave.isEnabled = signaturePad.isEmpty.not()
            }

            override fun onSigning() = Unit
        })

        btnClear.setOnClickListener {
            signaturePad.clear()
            // Dropping the stored bitmap makes a later dismissal report null.
            signature = null
        }

        btnSave.setOnClickListener {
            // The bitmap is captured before dismiss() because onDismiss reads signature.
            signature = signaturePad.getTransparentSignatureBitmap(true)
            signaturePad.isEmpty
            dismiss()
        }

        // A tap on the background closes the dialog and reports the current signature.
        view.setOnClickListener { dismiss() }
    }

    /**
     * Releases the bitmap reference when the fragment is destroyed.
     */
    override fun onDestroy() {
        signature = null
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is called on each dismissal, whether or not Save was pressed, so it must
        // accept null.
        listener?.onSigned(signature)
        super.onDismiss(dialog)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    interface OnSignatureListener {
        fun onSigned(bitmap: Bitmap?)
    }

    companion object {
        var tag: String? = SignatureDialogFragment::class.java.simpleName
    }
}
