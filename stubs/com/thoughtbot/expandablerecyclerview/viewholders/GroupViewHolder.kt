// Stand-in for thoughtbot expandablerecyclerview's GroupViewHolder (no registry serves the
// library): a click on the item view toggles the group; expand and collapse are hooks.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    internal var onToggle: ((GroupViewHolder) -> Unit)? = null

    init {
        itemView.setOnClickListener { onToggle?.invoke(this) }
    }

    /** Called when this group has been expanded. */
    open fun expand() {}

    /** Called when this group has been collapsed. */
    open fun collapse() {}
}
