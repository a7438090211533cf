package pt.norvatra.companyplus.adapters

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.helpers.views.CProfileAvatarView

/**
 * Rows of the store's worker chooser: an info message (type 0, shown and hidden with
 * onMsgRowVisibility) and one row per worker (type 1). Tapping a worker selects it and opens its
 * entry: the PIN field when the worker has a PIN, and the OK button. The typed PIN is kept in the
 * worker's DataModel.pinCode, which the listener reads when OK reports the position.
 */
class WorkerAdapter(
    private val items: ArrayList<WorkerAdapterModel>,
    private val listener: WorkerAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True while a request for the chosen worker runs; taps are ignored meanwhile.
     */
    private var isAPIHandling: Boolean = false

    interface WorkerAdapterListener {
        fun onItemSelected(position: Int)
        fun onOKClicked(position: Int)
    }

    /**
     * One row. type is INFO (text is the message) or USER (data is the worker). isExpanded shows
     * the info message, or a worker's PIN entry.
     */
    class WorkerAdapterModel(
        var type: Int,
        var text: String?,
        var data: DataModel?,
        var isExpanded: Boolean
    ) {
        class DataModel(
            val id: Int,
            val storeId: Int,
            val photoUrl: String,
            val name: String?,
            val hasPin: Boolean,
            var pinCode: String?
        )
    }

    inner class InfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)

        fun populate(item: WorkerAdapterModel) {
            tvInfo.text = item.text ?: ""
            tvInfo.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
        }
    }

    inner class WorkerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgAvatar: CProfileAvatarView = itemView.findViewById(R.id.imgAvatar)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val pinLayout: LinearLayout = itemView.findViewById(R.id.pinLayout)
        val etPin: EditText = itemView.findViewById(R.id.etPin)
        val btnOK: Button = itemView.findViewById(R.id.btnOK)

        private var item: WorkerAdapterModel? = null

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (!isAPIHandling && position != RecyclerView.NO_POSITION) {
                    onWorkerSelected(position)
                }
            }
            etPin.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    item?.data?.pinCode = s?.toString()
                }
            })
            btnOK.setOnClickListener {
                val position = bindingAdapterPosition
                if (!isAPIHandling && position != RecyclerView.NO_POSITION) {
                    listener.onOKClicked(position)
                }
            }
            btnOK.backgroundTintList = ColorStateList.valueOf(CompanyPlus.instance.primaryColor)
        }

        fun populate(item: WorkerAdapterModel) {
            this.item = item
            val data = item.data
            imgAvatar.loadAvatar(data?.photoUrl, data?.name)
            tvName.text = data?.name ?: ""
            pinLayout.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
            etPin.visibility = if (data?.hasPin == true) View.VISIBLE else View.GONE
            // A rebound holder shows this worker's own PIN, not the last one typed in it.
            if (etPin.text.toString() != (data?.pinCode ?: "")) {
                etPin.setText(data?.pinCode ?: "")
            }
            btnOK.isEnabled = !isAPIHandling
        }
    }

    /**
     * Opens the entry of the worker at position and closes the others.
     */
    private fun onWorkerSelected(position: Int) {
        items.forEachIndexed { index, item ->
            if (item.type == USER) {
                item.isExpanded = index == position
            }
        }
        notifyDataSetChanged()
        listener.onItemSelected(position)
    }

    fun getItem(position: Int): WorkerAdapterModel? = items.getOrNull(position)

    /**
     * Shows or hides the info message row.
     */
    fun onMsgRowVisibility() {
        items.forEachIndexed { index, item ->
            if (item.type == INFO) {
                item.isExpanded = !item.isExpanded
                notifyItemChanged(index)
            }
        }
    }

    fun setAPIHandling(isHandling: Boolean) {
        isAPIHandling = isHandling
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == INFO) {
            InfoViewHolder(inflater.inflate(R.layout.row_worker_info, parent, false))
        } else {
            WorkerViewHolder(inflater.inflate(R.layout.row_worker_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is InfoViewHolder -> holder.populate(items[position])
            is WorkerViewHolder -> holder.populate(items[position])
        }
    }

    companion object {
        const val INFO = 0
        const val USER = 1
    }
}
