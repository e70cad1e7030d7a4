// Stand-in for thoughtbot expandablerecyclerview's ChildViewHolder (no registry serves the
// library): the holder of one child row.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
