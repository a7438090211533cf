package pt.norvatra.companyplus.helpers.views

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.norvatra.companyplus.R

@RunWith(RobolectricTestRunner::class)
class CVerticalMenuViewTest {

    /** Set up as the screens do, then toggled by the app bar's right action as MainActivity does. */
    @Test
    fun appBarRightActionTogglesTheMenu() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val mainLayout = RelativeLayout(context)
        val appBarView = CAppBarView(context)
        val vMenu = CVerticalMenuView(context = context)
        mainLayout.addView(vMenu)
        // A view added later, as the screens' content can be, would otherwise draw over the menu.
        mainLayout.addView(appBarView)
        vMenu.setRelativeRule(arrayOf(RelativeLayout.ALIGN_PARENT_END))
        vMenu.setRelativeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        vMenu.onVMenuVisibility(show = false)
        appBarView.btnRAction.setOnClickListener { vMenu.onVMenuVisibility(!vMenu.isVMenuVisible()) }

        assertFalse(vMenu.isVMenuVisible)
        appBarView.btnRAction.performClick()
        assertTrue(vMenu.isVMenuVisible)
        // Shown over the screen: it was brought to the front of its parent.
        assertEquals(vMenu, mainLayout.getChildAt(mainLayout.childCount - 1))
        // The rules place it at the parent's end (right, left to right) and bottom.
        mainLayout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        mainLayout.layout(0, 0, 1080, 1920)
        assertEquals(1080, vMenu.right)
        assertEquals(1920, vMenu.bottom)
        appBarView.btnRAction.performClick()
        assertFalse(vMenu.isVMenuVisible())
    }
}
