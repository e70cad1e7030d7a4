// Stand-in for thoughtbot expandablerecyclerview's MultiTypeExpandableRecyclerViewAdapter (no
// registry serves the library). The list is flat: each group is one row, followed by its
// children while it is expanded. All groups start collapsed; a click on a group row toggles it.
package com.thoughtbot.expandablerecyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

abstract class MultiTypeExpandableRecyclerViewAdapter<GVH : GroupViewHolder, CVH : ChildViewHolder>(
    private val groups: List<ExpandableGroup<*>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val expanded = BooleanArray(groups.size)

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GVH

    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CVH

    abstract fun onBindChildViewHolder(holder: CVH?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int)

    abstract fun onBindGroupViewHolder(holder: GVH?, flatPosition: Int, group: ExpandableGroup<*>?)

    open fun getGroupViewType(position: Int, group: ExpandableGroup<*>?): Int = GROUP_VIEW_TYPE

    open fun getChildViewType(position: Int, group: ExpandableGroup<*>?, childIndex: Int): Int = CHILD_VIEW_TYPE

    open fun isGroup(viewType: Int): Boolean = viewType == GROUP_VIEW_TYPE

    open fun isChild(viewType: Int): Boolean = viewType == CHILD_VIEW_TYPE

    private fun childCount(groupIndex: Int): Int =
        if (expanded[groupIndex]) groups[groupIndex].items?.size ?: 0 else 0

    /** Returns (group index, child index) for a flat position; the child index is -1 on a group row. */
    private fun locate(flatPosition: Int): Pair<Int, Int> {
        var start = 0
        for (i in groups.indices) {
            val end = start + childCount(i)
            if (flatPosition <= end) return i to (flatPosition - start - 1)
            start = end + 1
        }
        throw IndexOutOfBoundsException("flat position $flatPosition of $itemCount")
    }

    override fun getItemCount(): Int = groups.indices.sumOf { 1 + childCount(it) }

    override fun getItemViewType(position: Int): Int {
        val (groupIndex, childIndex) = locate(position)
        val group = groups[groupIndex]
        return if (childIndex < 0) getGroupViewType(position, group) else getChildViewType(position, group, childIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when {
        isGroup(viewType) -> onCreateGroupViewHolder(parent, viewType).also { it.onToggle = ::toggleGroup }
        isChild(viewType) -> onCreateChildViewHolder(parent, viewType)
        else -> throw IllegalArgumentException("viewType $viewType is neither a group nor a child")
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (groupIndex, childIndex) = locate(position)
        val group = groups[groupIndex]
        if (childIndex < 0) {
            val groupHolder = holder as GVH
            onBindGroupViewHolder(groupHolder, position, group)
            if (expanded[groupIndex]) groupHolder.expand() else groupHolder.collapse()
        } else {
            onBindChildViewHolder(holder as CVH, position, group, childIndex)
        }
    }

    private fun toggleGroup(holder: GroupViewHolder) {
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val (groupIndex, childIndex) = locate(position)
        if (childIndex >= 0) return
        val count = groups[groupIndex].items?.size ?: 0
        if (expanded[groupIndex]) {
            expanded[groupIndex] = false
            notifyItemRangeRemoved(position + 1, count)
            holder.collapse()
        } else {
            expanded[groupIndex] = true
            notifyItemRangeInserted(position + 1, count)
            holder.expand()
        }
    }

    companion object {
        private const val GROUP_VIEW_TYPE = 2
        private const val CHILD_VIEW_TYPE = 1
    }
}
