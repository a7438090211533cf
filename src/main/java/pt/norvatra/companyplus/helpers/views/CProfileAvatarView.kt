/*
 * Shows a round avatar that holds either a loaded image or initials built from a name. The
 * constructor inflates the layout, caches its child views, and applies text style attributes from
 * XML. loadAvatar stores the URL and name and shows initials at once when the URL is blank. It
 * then starts a Glide load into the image view, whose listener switches to the image on success or
 * to initials on failure.
 */
package pt.norvatra.companyplus.helpers.views

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.hdodenhof.circleimageview.CircleImageView
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R

class CProfileAvatarView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSet, defStyleAttr) {

    lateinit var profileViewRL: RelativeLayout
    lateinit var profileImageView: CircleImageView
    lateinit var profileTextRL: RelativeLayout
    lateinit var profileBckImg: ImageView
    lateinit var tvProfileTextView: TextView

    lateinit var url: String
    lateinit var name: String

    init {
        View.inflate(context, R.layout.cview_profile_avatar, this)

        profileViewRL = findViewById(R.id.profileViewRL)
        profileImageView = findViewById(R.id.profileImageView)
        profileTextRL = findViewById(R.id.profileTextRL)
        profileBckImg = findViewById(R.id.profileBckImg)
        tvProfileTextView = findViewById(R.id.tvProfileTextView)

        val typedArray = context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.ProfileAvatarCView,
            0, 0
        )

        try {
            // The attributes are read by their position in the ProfileAvatarCView array. Bold
            // defaults to true when the attribute is absent.
            val bold = typedArray.getBoolean(0, true)
            // The dimension comes in pixels; the default is 14sp.
            val textSize = typedArray.getDimension(
                1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14F, resources.displayMetrics)
            )

            // getDimension has already converted the value to pixels, so it is set as PX. Setting
            // it as SP would scale it a second time.
            tvProfileTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            val typeface = if(bold)  Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tvProfileTextView.typeface = typeface

        } finally {
            // Running this in finally returns the TypedArray even when reading an attribute
            // throws.
            typedArray.recycle()
        }

        // These give the lateinit fields a value, so reading them before loadAvatar does not
        // throw.
        url = ""
        name = ""
    }

    /**
     * Exactly one of the image and the initials is visible at a time. A hidden image view stays
     * laid out, as Glide waits for its size before loading into it.
     */
    fun changeViewsVisibility(image: Boolean) {
        profileTextRL.visibility = if (image) android.view.View.GONE else android.view.View.VISIBLE
        profileImageView.visibility = if (image) android.view.View.VISIBLE else android.view.View.INVISIBLE
    }

    // Builds initials from the first letters of the first and last words
    fun getInitialsFromString(name: String?): String {
        // Null, empty or all-space input returns "". The letters keep their original case, so "ana
        // silva" gives "as".
        var result = ""
        val nonNullString = name ?: ""
        val trimedString = nonNullString.trim()
        if (trimedString.isNotEmpty()) {
            // This splits on single spaces only, so "John  Smith" gives ["John", "", "Smith"].
            // Taking the first and last parts still gives "JS".
            val initials = trimedString.split(" ")
            if (initials.isNotEmpty()) {
                val first = initials.first().trim()
                val last = initials.last().trim()

                if (initials.size == 1) {
                    // One word, such as "Madonna", gives "M". It cannot be empty, because the
                    // string was trimmed and checked as non-empty.
                    result = first.first().toString()
                } else if (first.isNotEmpty() && last.isNotEmpty()) {
                    result = "${first.first()}${last.first()}"
                } else if (first.isNotEmpty()) {
                    result = first.first().toString()
                }
            }
        }
        return result
    }

    fun loadAvatar(avatarUrl: String?, name: String?, @ColorInt colorPrimary: Int = CompanyPlus.instance.primaryColor) {
        this.url = avatarUrl ?: ""
        this.name = name ?: ""

        // isBlank also covers empty, so "" and "  " show initials here. The Glide load below still
        // runs.
        if (avatarUrl.isNullOrEmpty() || avatarUrl.isBlank()) {
            setTvInitials(this.name)
        }

        profileImageView.borderColor = colorPrimary
        // Loading into profileImageView ties the request to that view. A later loadAvatar call on
        // the same view replaces the earlier request.
        Glide.with(context).load(avatarUrl).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // This reads the name stored by the latest loadAvatar call.
                setTvInitials(this@CProfileAvatarView.name)
                // Returning true marks the failure as handled, so Glide does not put its own error
                // drawable into the target.
                return true
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Because this returns true, Glide does not set the drawable itself, so it is set
                // here by hand.
                profileImageView.setImageDrawable(resource)
                changeViewsVisibility(true)
                return true
            }
        }).into(profileImageView)
    }

    /**
     * This can also be called directly. It always hides the image and shows the initials.
     */
    fun setTvInitials(name: String?) {
        tvProfileTextView.text = getInitialsFromString(name)
        changeViewsVisibility(false)
    }
}
