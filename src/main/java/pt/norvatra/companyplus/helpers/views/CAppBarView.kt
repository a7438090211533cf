package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import pt.norvatra.companyplus.R

/**
 * The screens' app bar: a toolbar (handed to setSupportActionBar and the drawer toggle) holding the
 * title, a left action (back, hidden until a screen shows it) and a right action (opens the
 * vertical menu, shown by default).
 */
class CAppBarView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr) {

    lateinit var toolbar: Toolbar
    lateinit var tvTitle: TextView
    lateinit var btnLAction: ImageButton
    lateinit var btnRAction: ImageButton

    init {
        View.inflate(context, R.layout.cview_app_bar, this)

        toolbar = findViewById(R.id.toolbar)
        tvTitle = findViewById(R.id.tvTitle)
        btnLAction = findViewById(R.id.btnLAction)
        btnRAction = findViewById(R.id.btnRAction)

        // A non-null toolbar title keeps setSupportActionBar from writing the activity label next
        // to tvTitle.
        toolbar.title = ""
    }
}
