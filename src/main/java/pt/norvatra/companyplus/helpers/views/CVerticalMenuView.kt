package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getDpToPx

/**
 * The drop-down column of shortcuts that the app bar's right action opens. Screens add it to
 * their RelativeLayout, place it with setRelativeRule and show only the buttons they handle; the
 * initial visibility of the buttons follows the app's ENABLE_MENU_* switches.
 */
class CVerticalMenuView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {

    lateinit var btnAlerts: View
    lateinit var btnSettings: View
    lateinit var btnChat: View
    lateinit var btnQRCode: View
    lateinit var btnInsurances: View
    lateinit var btnGPSTracking: View
    lateinit var btnAbout: View
    lateinit var btnSignature: View
    lateinit var btnSave: View

    init {
        View.inflate(context, R.layout.cview_vertical_menu, this)

        btnAlerts = findViewById(R.id.btnAlerts)
        btnSettings = findViewById(R.id.btnSettings)
        btnChat = findViewById(R.id.btnChat)
        btnQRCode = findViewById(R.id.btnQRCode)
        btnInsurances = findViewById(R.id.btnInsurances)
        btnGPSTracking = findViewById(R.id.btnGPSTracking)
        btnAbout = findViewById(R.id.btnAbout)
        btnSignature = findViewById(R.id.btnSignature)
        btnSave = findViewById(R.id.btnSave)

        // Raised so that it is drawn over the screen's content, floating buttons included.
        elevation = getDpToPx(8f)

        btnAlerts.visibility = visibleIf(CompanyPlus.ENABLE_MENU_NOTIFICATIONS_BUTTON)
        btnSettings.visibility = visibleIf(CompanyPlus.ENABLE_MENU_SETTINGS_BUTTON)
        btnChat.visibility = visibleIf(CompanyPlus.ENABLE_MENU_CHAT_BUTTON)
        btnQRCode.visibility = visibleIf(CompanyPlus.ENABLE_MENU_QR_CODE_BUTTON)
        btnInsurances.visibility = visibleIf(CompanyPlus.ENABLE_MENU_INSURANCES)
        btnGPSTracking.visibility = visibleIf(CompanyPlus.ENABLE_MENU_DELIVERIES_AND_PICKUPS_BUTTON)
    }

    private fun visibleIf(show: Boolean): Int = if (show) View.VISIBLE else View.GONE

    /**
     * Whether the menu is showing. Kotlin reads it both as this property and as isVMenuVisible().
     */
    val isVMenuVisible: Boolean
        @JvmName("getVMenuVisible") get() = visibility == View.VISIBLE

    fun isVMenuVisible(): Boolean = isVMenuVisible

    /**
     * Shows or hides the menu over the screen's other views. It never shows while the app has
     * the vertical menu switched off.
     */
    fun onVMenuVisibility(show: Boolean) {
        visibility = visibleIf(show && CompanyPlus.ENABLE_VERTICAL_MENU_DISPLAY)
        if (isVMenuVisible) {
            bringToFront()
        }
    }

    /**
     * Adds the rules (RelativeLayout verbs such as ALIGN_PARENT_END) to this view's place in its
     * RelativeLayout parent; call it after the view was added there.
     */
    fun setRelativeRule(rules: Array<Int>) {
        val params = layoutParams as RelativeLayout.LayoutParams
        rules.forEach { params.addRule(it) }
        layoutParams = params
    }

    fun setRelativeRule(rule: Int) {
        setRelativeRule(arrayOf(rule))
    }
}
