/*
 * Shows Note items in a RecyclerView as cards. onCreateViewHolder inflates row_note_item into a
 * CViewHolder, onBindViewHolder looks up the note by position, and populate clears the row and
 * fills it again. Highlight, edit and delete taps all go to the one shared COnClickListener with
 * the clicked view and the holder's position, so the listener tells the actions apart by the view.
 * The header and footer lines depend on element_type, and the first and last rows get wider
 * margins. update replaces the whole list and redraws every row.
 */
package pt.norvatra.companyplus.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlin.math.roundToInt
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.formatedDate
import pt.norvatra.companyplus.getDpToPx
import pt.norvatra.companyplus.getFirstAndLast
import pt.norvatra.companyplus.toDate
import pt.norvatra.companyplus.helpers.listeners.COnClickListener
import pt.norvatra.companyplus.ws.model.notes.Note

class NotesRCAdapter(var items: List<Note>, val listener: COnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class CViewHolder(itemView: View, val listener: COnClickListener) : RecyclerView.ViewHolder(itemView) {

        var cardView: CardView = itemView.findViewById(R.id.cardView)
        var imgUser: ImageView = itemView.findViewById(R.id.imgUser)
        var tvExtras: TextView = itemView.findViewById(R.id.tvExtras)
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        var tvBottomExtras: TextView = itemView.findViewById(R.id.tvBottomExtras)
        var btnHighlight: ImageView = itemView.findViewById(R.id.btnHighlight)
        var btnEdit: ImageView = itemView.findViewById(R.id.btnEdit)
        var btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

        /**
         * Puts a new row in its blank state; populate repeats this reset on every bind because
         * holders are reused for other notes.
         */
        init {
            imgUser.setImageResource(R.drawable.worker_default_avatar)
            tvTitle.text = ""
            tvDescription.text = ""
            tvExtras.text = ""
            btnHighlight.setOnClickListener(null)
            btnEdit.setOnClickListener(null)
            btnDelete.setOnClickListener(null)
        }

        /**
         * Styles only the range from start up to end (end not included) as bold text in the app's
         * primary color; the exclusive flags keep text inserted at either edge from taking on the
         * style.
         */
        private fun setSpannableString(view: TextView, txt: String, start: Int, end: Int) {
            val spannable = SpannableString(txt)
            spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(
                ForegroundColorSpan(CompanyPlus.instance.primaryColor),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.text = spannable
        }

        fun getContext(): Context {
            return itemView.context
        }

        /**
         * Every field and listener is cleared before filling, so a recycled row never shows data
         * or actions from its last note; a null note leaves the row blank.
         */
        fun populate(note: Note?) {
            imgUser.setImageResource(R.drawable.worker_default_avatar)
            tvTitle.text = ""
            tvDescription.text = ""
            tvExtras.text = ""
            tvBottomExtras.text = ""
            btnHighlight.setOnClickListener(null)
            btnEdit.setOnClickListener(null)
            btnDelete.setOnClickListener(null)

            note?.let { itemData ->
                cardView.setCardBackgroundColor(itemData.color)

                tvTitle.text = itemData.title
                tvDescription.text = itemData.message
                val highlightRes = if (itemData.isHighlighted) R.drawable.ic_star_circle_states_invert
                else R.drawable.ic_star_circle_states
                btnHighlight.setBackgroundResource(highlightRes)
                // The position is read when the tap happens, not when the row is bound, so it
                // follows the row if it has moved since binding.
                btnHighlight.setOnClickListener { listener.onClick(it, absoluteAdapterPosition) }

                // Edit and delete get listeners only when the note allows them, and they are
                // hidden otherwise.
                if (itemData.canEdit) {
                    btnEdit.setOnClickListener { listener.onClick(it, absoluteAdapterPosition) }
                }
                if (itemData.canDelete) {
                    btnDelete.setOnClickListener { listener.onClick(it, absoluteAdapterPosition) }
                }
                btnEdit.visibility = if (itemData.canEdit) View.VISIBLE else View.GONE
                btnDelete.visibility = if (itemData.canDelete) View.VISIBLE else View.GONE

                tvExtras.visibility = View.GONE
                tvBottomExtras.visibility = View.GONE
                // Converts the stored date from PATTERN_DATE_TIME to PATTERN_DATE_TIME_UI; a null
                // field or a null result from toDate gives an empty string.
                val createdAt: String = itemData.created_at?.let {
                    it.toDate(Note.PATTERN_DATE_TIME)?.formatedDate(Note.PATTERN_DATE_TIME_UI)
                } ?: ""
                val workerName: String = itemData.worker_name?.let { it.getFirstAndLast() } ?: ""
                val updatedAt: String = itemData.updated_at?.let {
                    it.toDate(Note.PATTERN_DATE_TIME)?.formatedDate(Note.PATTERN_DATE_TIME_UI)
                } ?: ""
                val updatedByName: String = itemData.updated_by_name?.let { it.getFirstAndLast() } ?: ""
                // "workers" shows only the creation date, with no avatar, plus an update line when
                // an update date exists. "project" and "stores" show the avatar and a created line
                // with the worker name highlighted, and add an update line only when both the
                // updater name and the update date are present. Any other type hides the avatar
                // and the top line, and tvBottomExtras stays hidden as set above.
                when (itemData.element_type) {
                    "workers" -> {
                        tvExtras.text = createdAt
                        imgUser.visibility = View.GONE
                        tvExtras.visibility = View.VISIBLE
                        if (updatedAt.isNotEmpty()) {
                            val txt = String.format(getContext().getString(R.string.update_at), updatedAt)
                            tvBottomExtras.text = txt
                        }
                        tvBottomExtras.visibility = if (updatedAt.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                    "project",
                    "stores" -> {
                        val txt = String.format(getContext().getString(R.string.created_at_by), createdAt, workerName)

                        // The span covers the first place the name appears in the formatted text;
                        // e.g. text "by A B" with workerName "A B" gives start 3 and end 6.
                        val start = txt.indexOf(workerName)
                        val end = start + workerName.length
                        setSpannableString(tvExtras, txt, start, end)

                        Glide.with(getContext()).load(itemData.avatarUrl).into(imgUser)

                        imgUser.visibility = View.VISIBLE
                        tvExtras.visibility = View.VISIBLE

                        if (updatedByName.isNotEmpty() && updatedAt.isNotEmpty()) {
                            val txt2 = String.format(getContext().getString(R.string.update_by_at), updatedByName, updatedAt)
                            val start2 = txt2.indexOf(updatedByName)
                            val end2 = start2 + updatedByName.length
                            setSpannableString(tvBottomExtras, txt2, start2, end2)
                        }
                        tvBottomExtras.visibility = if (updatedByName.isNotEmpty() && updatedAt.isNotEmpty())
                            View.VISIBLE else View.GONE
                    }
                    else -> {
                        imgUser.visibility = View.GONE
                        tvExtras.visibility = View.GONE
                    }
                }

                // Both margins start at 3dp on every bind, so a recycled row that was first or
                // last goes back to normal spacing.
                var topMargin = getDpToPx(3f).roundToInt()
                var bottomMargin = getDpToPx(3f).roundToInt()

                val adapter = bindingAdapter as? NotesRCAdapter
                // When no adapter is bound, the size counts as 0.
                val size = adapter?.itemCount ?: 0
                val currentPosition = absoluteAdapterPosition

                // First item gets a larger top margin, otherwise the last one a larger bottom margin
                when (currentPosition) {
                    // Position 0 is matched first, so in a one-item list that row gets the 16dp
                    // top margin and keeps the 3dp bottom margin.
                    0 -> topMargin = getDpToPx(16f).roundToInt()
                    size - 1 -> bottomMargin = getDpToPx(92f).roundToInt()
                }

                val mlp = itemView.layoutParams as ViewGroup.MarginLayoutParams
                mlp.topMargin = topMargin
                mlp.bottomMargin = bottomMargin
                // Setting the params again makes the view lay itself out with the new margins.
                itemView.layoutParams = mlp
            }
        }
    }

    /**
     * A position outside the list gives null, and populate then leaves the row blank.
     */
    fun getItemByPos(pos: Int): Note? = items.getOrNull(pos)

    override fun getItemCount(): Int = items.size

    /**
     * A holder that is not a CViewHolder is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? CViewHolder)?.populate(getItemByPos(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_note_item, parent, false),
            listener
        )
    }

    /**
     * Replaces the list reference without diffing. The full redraw also works out the first-row
     * and last-row margins again for the new size.
     */
    fun update(nItems: List<Note>) {
        items = nItems
        notifyDataSetChanged()
    }
}
