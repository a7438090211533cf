/*
 * Inflates the app's layouts under the app theme and checks them against the way the code uses
 * them. The layouts map pairs each layout with the ids the code looks up in it and the class each
 * view is cast to. The first test walks that map, then checks children read by position, labels
 * the code never sets, and the avatar text style in the drawer header. The second test puts
 * state-list drawables into given states and compares the fill colour of the item each one
 * resolves to. Failures name the layout and the id.
 */
package pt.norvatra.companyplus

import android.R.attr.state_checked
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.barteksc.pdfviewer.PDFView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.helpers.views.CChatInputView
import pt.norvatra.companyplus.helpers.views.CInputView
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView
import se.warting.signatureview.views.SignaturePad

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Inflation goes through this wrapper, so the theme attributes and themed widgets in the
     * layouts resolve against AppTheme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * A FrameLayout parent with attachToRoot false lets the inflater build the root's layout
     * params from its layout_ attributes. The layout's own root comes back, not the parent.
     */
    private fun inflate(layout: Int): View =
        LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)

    /** Every id the code looks up in a layout, with the class the code casts it to. */
    private val layouts: Map<Int, List<Pair<Int, Class<*>>>> = mapOf(
        R.layout.activity_splash to listOf(
            R.id.demoLayout to RelativeLayout::class.java, R.id.demoWebView to WebView::class.java,
            R.id.floatingButton to ImageView::class.java, R.id.splashSpinnerInclude to SpinKitView::class.java,
            R.id.spinnerView to SpinKitView::class.java),
        R.layout.activity_login to listOf(
            R.id.etArea to CInputView::class.java, R.id.etEmail to CInputView::class.java,
            R.id.etPassword to CInputView::class.java, R.id.loginButton to Button::class.java,
            R.id.forgotPasswordText to TextView::class.java, R.id.rememberMe to SwitchCompat::class.java,
            R.id.spinnerView to SpinKitView::class.java),
        R.layout.view_2f_input_dialog to listOf(),
        R.layout.activity_about to listOf(
            R.id.appBarView to CAppBarView::class.java, R.id.recyclerView to RecyclerView::class.java),
        R.layout.row_simple_header to listOf(R.id.tvTitle to TextView::class.java),
        R.layout.connection_dialog_layout to listOf(R.id.btn_ok to FrameLayout::class.java),
        R.layout.dialog_store_worker_profiles_view to listOf(
            R.id.tvTitle to TextView::class.java, R.id.listView to RecyclerView::class.java,
            R.id.spinnerView to SpinKitView::class.java, R.id.btnInfo to ImageView::class.java,
            R.id.btnExit to TextView::class.java),
        R.layout.activity_main to listOf(
            R.id.drawer_layout to DrawerLayout::class.java, R.id.mainLayout to RelativeLayout::class.java,
            R.id.appBarView to CAppBarView::class.java, R.id.swipeRefreshLayout to SwipeRefreshLayout::class.java,
            R.id.webView to WebView::class.java, R.id.container to FrameLayout::class.java,
            R.id.menuListView to RecyclerView::class.java, R.id.mainNavigationView to View::class.java,
            R.id.navigationView to NavigationView::class.java, R.id.spinnerView to SpinKitView::class.java),
        R.layout.activity_notes to listOf(
            R.id.mainLayout to RelativeLayout::class.java, R.id.appBarView to CAppBarView::class.java,
            R.id.recyclerView to RecyclerView::class.java, R.id.btnAddNote to FloatingActionButton::class.java,
            R.id.refresh to SwipeRefreshLayout::class.java),
        R.layout.dialog_note to listOf(
            R.id.etNoteTitle to CInputView::class.java, R.id.etNoteDescription to CInputView::class.java,
            R.id.colorsFL to FlexboxLayout::class.java, R.id.btnSave to Button::class.java),
        R.layout.row_note_item to listOf(
            R.id.cardView to CardView::class.java, R.id.imgUser to ImageView::class.java,
            R.id.tvExtras to TextView::class.java, R.id.tvTitle to TextView::class.java,
            R.id.tvDescription to TextView::class.java, R.id.tvBottomExtras to TextView::class.java,
            R.id.btnHighlight to ImageView::class.java, R.id.btnEdit to ImageView::class.java,
            R.id.btnDelete to ImageView::class.java),
        R.layout.dialog_download to listOf(
            R.id.dialogTitle to TextView::class.java, R.id.dialogMessage to TextView::class.java,
            R.id.dialogProgressBar to ProgressBar::class.java, R.id.dialogProgressBarText to TextView::class.java,
            R.id.actionsLayout to LinearLayout::class.java, R.id.btnPositive to Button::class.java,
            R.id.btnNegative to Button::class.java),
        R.layout.activity_chat to listOf(
            R.id.appBarView to CAppBarView::class.java, R.id.refresh to SwipeRefreshLayout::class.java,
            R.id.recyclerView to RecyclerView::class.java, R.id.chatInput to CChatInputView::class.java),
        R.layout.activity_chats to listOf(
            R.id.appBarView to CAppBarView::class.java, R.id.chatsLayout to RelativeLayout::class.java,
            R.id.btnArchiveView to RelativeLayout::class.java, R.id.archivesTxt to TextView::class.java,
            R.id.archivesNum to TextView::class.java, R.id.listView to ListView::class.java,
            R.id.statusLayout to LinearLayout::class.java, R.id.statusImg to ImageView::class.java,
            R.id.statusTxt to TextView::class.java, R.id.btnAddNewChat to FloatingActionButton::class.java,
            R.id.container to FrameLayout::class.java, R.id.spinnerView to SpinKitView::class.java),
        R.layout.row_bc_archive_chat_item to listOf(),
        R.layout.row_bc_unarchive_chat_item to listOf(),
        R.layout.row_chat_item to listOf(
            R.id.chatImgViewsRL to RelativeLayout::class.java, R.id.chatImgView to CProfileAvatarView::class.java,
            R.id.chatBackImgView to CProfileAvatarView::class.java,
            R.id.chatMiddleImgView to CProfileAvatarView::class.java,
            R.id.chatAboveImgView to CProfileAvatarView::class.java, R.id.chatName to TextView::class.java,
            R.id.lastMsgInfo to TextView::class.java, R.id.dateTimeTxt to TextView::class.java),
        R.layout.row_new_chat_user_contact to listOf(
            R.id.userContact to CProfileAvatarView::class.java, R.id.userName to TextView::class.java,
            R.id.userOtherInfo to TextView::class.java),
        R.layout.row_tag_item to listOf(R.id.tagText to TextView::class.java, R.id.btnRemove to ImageView::class.java),
        R.layout.new_chat_fragment to listOf(
            R.id.addContactLayout to RelativeLayout::class.java, R.id.searchTxt to EditText::class.java,
            R.id.btnAction to ImageView::class.java, R.id.recyclerView to RecyclerView::class.java,
            R.id.listView to ListView::class.java, R.id.sendLayout to RelativeLayout::class.java,
            R.id.titleTxt to EditText::class.java, R.id.sendMsgTxt to EditText::class.java,
            R.id.btnSend to ImageView::class.java),
        R.layout.activity_quiz to listOf(
            R.id.add to Button::class.java, R.id.load to Button::class.java, R.id.clear to Button::class.java,
            R.id.answers to Button::class.java, R.id.submit to Button::class.java,
            R.id.content to FrameLayout::class.java, R.id.options to FlexboxLayout::class.java),
        R.layout.dialog_view_settings to listOf(
            R.id.radioGroup to RadioGroup::class.java, R.id.content to LinearLayoutCompat::class.java,
            R.id.title to EditText::class.java, R.id.description to EditText::class.java,
            R.id.addRadio to Button::class.java, R.id.radioContent to LinearLayoutCompat::class.java,
            R.id.maxChars to EditText::class.java, R.id.spinner to Spinner::class.java,
            R.id.mandatory to CheckBox::class.java),
        R.layout.dialog_view_radio_input to listOf(
            R.id.radioInput to EditText::class.java, R.id.radioClose to ImageButton::class.java),
        R.layout.activity_insurance to listOf(
            R.id.appBarView to CAppBarView::class.java, R.id.mainLayout to RelativeLayout::class.java,
            R.id.tvHeader to TextView::class.java, R.id.webView to WebView::class.java,
            R.id.recyclerView to RecyclerView::class.java, R.id.refresh to SwipeRefreshLayout::class.java,
            R.id.pdfView to PDFView::class.java, R.id.spinnerView to SpinKitView::class.java,
            R.id.toolbar to Toolbar::class.java),
        R.layout.row_insurance_item to listOf(
            R.id.contentLL to LinearLayout::class.java, R.id.tvTitle to TextView::class.java,
            R.id.tvClient to TextView::class.java, R.id.tvExtras to TextView::class.java,
            R.id.tvFilled to TextView::class.java, R.id.tvSigned to TextView::class.java,
            R.id.tvCancelled to TextView::class.java, R.id.tvDate to TextView::class.java,
            R.id.btnAction to Button::class.java, R.id.div to View::class.java),
        R.layout.dialog_signature_view to listOf(
            R.id.signaturePad to SignaturePad::class.java, R.id.btnClear to Button::class.java,
            R.id.btnSave to Button::class.java),
        R.layout.cview_profile_avatar to listOf(
            R.id.profileViewRL to RelativeLayout::class.java, R.id.profileImageView to CircleImageView::class.java,
            R.id.profileTextRL to RelativeLayout::class.java, R.id.profileBckImg to ImageView::class.java,
            R.id.tvProfileTextView to TextView::class.java),
    )

    /**
     * The xhdpi qualifier fixes the density at 2, giving the sp check at the end a known scale: at
     * the default font scale, 1 sp is 2 px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun everyLayoutInflatesWithTheViewClassesTheCodeCastsTo() {
        // Each layout is inflated fresh, so the map's order does not matter. A layout with an
        // empty list only has to inflate without throwing.
        for ((layout, ids) in layouts) {
            // Entry names make the failure message readable, for example "activity_login: etEmail
            // is class ...".
            val name = context.resources.getResourceEntryName(layout)
            val root = inflate(layout)
            for ((id, cls) in ids) {
                // findViewById searches the whole inflated tree and gives null when the id is
                // absent. isInstance(null) is false, so a missing id fails with "is null" in the
                // message.
                val view: View? = root.findViewById(id)
                assertTrue("$name: ${context.resources.getResourceEntryName(id)} is ${view?.javaClass}",
                    cls.isInstance(view))
            }
        }

        // LoginActivity reads the code through a CInputView cast of the inflated root.
        assertTrue((inflate(R.layout.view_2f_input_dialog) as CInputView).childCount > 0)

        // EvaluationActivity: child 0 of the answer row is its text, and the close button's
        // parent is the row that gets removed.
        val radioRow = inflate(R.layout.dialog_view_radio_input) as RelativeLayout
        // The cast throws first if child 0 is another class, and the equality holds only when the
        // id names that very child.
        assertEquals(radioRow.findViewById<View>(R.id.radioInput), radioRow.getChildAt(0) as EditText)
        // The close button must sit directly in the row root. If it were nested deeper, removing
        // its parent would remove only the inner group.
        assertEquals(radioRow, radioRow.findViewById<View>(R.id.radioClose).parent)

        // The insurance badges carry their own labels, the code sets only their colours.
        val insurance = inflate(R.layout.row_insurance_item)
        // The text is read straight after inflation, so it can only come from the layout or its
        // style.
        for (badge in listOf(R.id.tvFilled, R.id.tvSigned, R.id.tvCancelled))
            assertTrue(insurance.findViewById<TextView>(badge).text.isNotEmpty())

        // MainActivity reads the drawer header's children by index.
        val header = inflate(R.layout.activity_main).findViewById<NavigationView>(R.id.navigationView)
            .getHeaderView(0) as ViewGroup
        // A child's LayoutParams take the type its parent generates, so
        // RelativeLayout.LayoutParams shows child 0 sits directly in a header laid out as a
        // RelativeLayout.
        assertTrue(header.getChildAt(0) is TextView && header.getChildAt(0).layoutParams is RelativeLayout.LayoutParams)
        // The cast is the check for position 1, and the avatar is kept for the text-style checks
        // below.
        val avatar = header.getChildAt(1) as CProfileAvatarView
        assertTrue(header.getChildAt(2) is TextView && header.getChildAt(3) is TextView)
        // Positions 0 to 5 are fixed, so a view inserted anywhere in the header shifts every index
        // after it.
        assertTrue(header.getChildAt(4) is ImageView && header.getChildAt(5) is ImageButton)

        // ProfileAvatarCView is read by index: 0 the bold flag, 1 the text size (22sp in the header).
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, context.resources.displayMetrics)
        // The header sets the bold flag, which the avatar applies as the default bold typeface.
        assertEquals(Typeface.DEFAULT_BOLD, avatar.tvProfileTextView.typeface)
        // textSize is in pixels: 22 × 2 = 44 px at xhdpi, within 0.01.
        assertEquals(22f * sp, avatar.tvProfileTextView.textSize, 0.01f)
    }

    /**
     * Applies a state set to a state-list drawable and returns the solid fill of the item now
     * current. It is null when that gradient has no colour list, and the cast throws if the chosen
     * item is not a GradientDrawable.
     */
    private fun fillColor(drawableRes: Int, state: IntArray): Int? {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!
        // Setting the state is what selects the matching item; current then returns that item.
        drawable.state = state
        return (drawable.current as GradientDrawable).color?.defaultColor
    }

    @Test
    fun stateDrawablesChangeWithTheirState() {
        // The highlight colour is the fixed point every state comparison below is made against.
        val highlight = ContextCompat.getColor(context, R.color.colorHighlight)
        val checked = intArrayOf(state_checked)
        // A negated attribute marks the state as absent, so items that require checked do not
        // match it.
        val unchecked = intArrayOf(-state_checked)

        // A note's highlight button: plain for a normal note, inverted for a highlighted one.
        assertEquals(highlight, fillColor(R.drawable.ic_star_circle_states, checked))
        // Only inequality is asserted here, so any colour but the highlight passes.
        assertNotEquals(highlight, fillColor(R.drawable.ic_star_circle_states, unchecked))
        // The invert drawable swaps the two states: the highlight comes with unchecked.
        assertEquals(highlight, fillColor(R.drawable.ic_star_circle_states_invert, unchecked))
        assertNotEquals(highlight, fillColor(R.drawable.ic_star_circle_states_invert, checked))

        // An answered evaluation field looks unlike one that can still be filled in.
        assertNotEquals(fillColor(R.drawable.ic_input_background_enable, intArrayOf()),
            fillColor(R.drawable.ic_input_background_disable, intArrayOf()))
    }
}
