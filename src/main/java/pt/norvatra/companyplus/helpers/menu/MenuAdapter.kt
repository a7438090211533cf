package pt.norvatra.companyplus.helpers.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.getUrlWith
import pt.norvatra.companyplus.helpers.listeners.COnClickListener

/**
 * Rows of the side menu: the item's icon and title in white over the gradient the list sits on. A
 * tap reports the row's view and position to the listener.
 */
class MenuAdapter(private var items: List<MenuItem>, private val listener: COnClickListener) :
    RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        init {
            itemView.setOnClickListener { view ->
                // NO_POSITION while the row is being removed; such taps are dropped.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener.onClick(view, position)
                }
            }
        }

        fun populate(item: MenuItem) {
            tvTitle.text = item.title ?: ""
            // Icons are paths on the portal, like the other images the server sends.
            val icon = item.imgIcon
            if (icon.isNullOrEmpty()) {
                Glide.with(itemView.context).clear(imgIcon)
                imgIcon.visibility = View.GONE
            } else {
                imgIcon.visibility = View.VISIBLE
                Glide.with(itemView.context).load(getUrlWith(CompanyPlus.instance.mBaseUrl, icon)).into(imgIcon)
            }
        }
    }

    fun getItems(): List<MenuItem> = items

    /**
     * Replaces every row with the given items.
     */
    fun update(items: List<MenuItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder =
        MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_menu_item, parent, false))

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.populate(items[position])
    }
}
