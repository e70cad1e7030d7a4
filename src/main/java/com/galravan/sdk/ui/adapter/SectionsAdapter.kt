/*
 * Drives an expandable list built from three group kinds (header, section and empty state) plus
 * sub-section children under each section. getGroupViewType maps each group's class to a view
 * type, onCreate*ViewHolder builds the matching holder, and onBind*ViewHolder casts holder and
 * group back and fills them, wiring taps to the two click callbacks. The empty-state holder reads
 * errorMessage and the current network status each time it is bound. Assigning sections clears
 * errorMessage.
 */
package com.galravan.sdk.ui.adapter

import android.os.Parcelable
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.galravan.sdk.core.model.CosmosSection
import com.galravan.sdk.ui.callback.OnClickListener
import com.galravan.sdk.ui.model.CosmosUiConfig
import com.galravan.sdk.ui.model.SectionEmptyStateGroup
import com.galravan.sdk.ui.model.SectionExpandableGroup
import com.galravan.sdk.ui.model.SectionHeaderGroup
import com.galravan.sdk.ui.utils.NetUtils
import com.galravan.sdk.ui.viewholder.EmptyStateSectionsHolder
import com.galravan.sdk.ui.viewholder.SectionHeaderHolder
import com.galravan.sdk.ui.viewholder.SectionHolder
import com.galravan.sdk.ui.viewholder.SubSectionHolder
import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

/**
 * A null sectionHolderLayoutRes is passed unchanged to SectionHolder.newInstance.
 */
class SectionsAdapter(
    expandableSectionGroups: List<ExpandableGroup<out Parcelable>>,
    private val theme: CosmosUiConfig,
    private val onSectionClickListener: OnClickListener<CosmosSection>,
    private val onSubSectionClickListener: OnClickListener<Pair<String, CosmosSection>>,
    private val emptySectionsTitle: String,
    private val emptySectionsMsg: String,
    private val emptySectionIcon: Int,
    private val emptyStateNoInternetMsg: String,
    private val tintEmptyStateIcon: Boolean,
    private val showCustomNoInternet: Boolean = false,
    @LayoutRes private val sectionHolderLayoutRes: Int? = null,
) :
    MultiTypeExpandableRecyclerViewAdapter<GroupViewHolder, SubSectionHolder>(
        expandableSectionGroups
    ) {

    /**
     * In the code shown, this is read only by hasEmptyState.
     */
    var hasValidData = false
    var sections = listOf<CosmosSection>()
        set(nuSections) {
            // toList builds a new list, so later changes to the caller's list do not reach the
            // adapter.
            field = nuSections.toList()
            errorMessage = null
        }

    /**
     * Passed to the empty-state holder on every bind; the sections setter resets it to null.
     */
    private var errorMessage: String? = null

    companion object {
        /**
         * These values must stay distinct, because isChild and isGroup classify a row by comparing
         * against them.
         */
        private const val TYPE_HEADER: Int = 5 // Declaring Header ViewType
        private const val TYPE_SECTION: Int = 6 // Declaring Section ViewType
        private const val TYPE_EMPTY: Int = 7 // Declaring Empty ViewType
        private const val TYPE_SUB_SECTION = 8
    }

    /**
     * True only when data is marked valid and no sections exist; with hasValidData false it stays
     * false even for an empty list.
     */
    val hasEmptyState: Boolean get() = hasValidData && sections.isEmpty()

    /**
     * Any group that is neither a header nor an empty-state group, SectionExpandableGroup
     * included, is treated as a section.
     */
    override fun getGroupViewType(position: Int, group: ExpandableGroup<*>?): Int {
        // The kind of group decides which ViewHolder is needed
        return when (group) {
            is SectionHeaderGroup -> TYPE_HEADER
            is SectionEmptyStateGroup -> TYPE_EMPTY
            else -> TYPE_SECTION
        }
    }


    /**
     * A view type outside the three group types throws instead of returning a holder.
     */
    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return when (viewType) {
            TYPE_SECTION ->
                SectionHolder.newInstance(
                    parent,
                    theme,
                    sectionHolderLayoutRes
                )

            TYPE_HEADER ->
                SectionHeaderHolder.newInstance(
                    parent,
                    theme
                )

            TYPE_EMPTY ->
                EmptyStateSectionsHolder.newInstance(
                    parent,
                    emptySectionsTitle,
                    emptySectionsMsg,
                    emptySectionIcon,
                    emptyStateNoInternetMsg,
                    tintEmptyStateIcon,
                    showCustomNoInternet,
                    true,
                    theme
                )

            else -> throw RuntimeException("onCreateViewHolder: viewType $viewType is not known")
        }
    }

    /**
     * viewType is ignored; every child row uses SubSectionHolder.
     */
    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): SubSectionHolder {
        return SubSectionHolder.newInstance(
            parent,
            theme
        )
    }

    override fun onBindChildViewHolder(
        holder: SubSectionHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?,
        childIndex: Int
    ) {
        // Only sub-section rows are bound; any other view type leaves the holder untouched.
        val viewType = getItemViewType(flatPosition)
        when (viewType) {
            TYPE_SUB_SECTION -> {
                // The safe cast yields null when the item at childIndex is not a CosmosSection.
                val child = group?.items?.get(childIndex) as? CosmosSection
                // With a null group, lastIndex is null and the comparison is false, so the row is
                // not treated as last.
                val isLast = group?.items.let {
                    childIndex == it?.lastIndex
                }
                // The group must be a SectionExpandableGroup here, otherwise this cast throws; its
                // id is paired with the child in the click callback.
                val sectionParentId = (group as SectionExpandableGroup).section.sectionId
                (holder as SubSectionHolder).update(child, isLast)
                child?.let { section ->
                    holder.itemView.setOnClickListener {
                        onSubSectionClickListener.onClick(sectionParentId to section)
                    }
                } ?: kotlin.run {
                    // Clears any listener left on a recycled row, so a row without a section never
                    // reports a stale click.
                    holder.itemView.setOnClickListener(null)
                }
            }
        }
    }

    override fun onBindGroupViewHolder(
        holder: GroupViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?
    ) {
        // The flat position decides the row type, so the holder casts below rely on
        // onCreateGroupViewHolder having built the matching class.
        when (getItemViewType(flatPosition)) {
            TYPE_SECTION -> {
                val mHolder = holder as SectionHolder
                val sectionItem = (group as? SectionExpandableGroup)?.section
                mHolder.update(sectionItem)
                if (sectionItem != null) {
                    mHolder.clickView.setOnTouchListener(SectionTouchListener(mHolder))
                    mHolder.clickView.setOnClickListener {
                        onSectionClickListener.onClick(sectionItem)
                    }
                } else {
                    // Removes the listener from a recycled holder whose group has no section.
                    mHolder.clickView.setOnClickListener(null)
                }
            }
            TYPE_HEADER -> {
                val mHolder = holder as SectionHeaderHolder
                mHolder.update((group as? SectionHeaderGroup)?.title)
            }
            TYPE_EMPTY -> {
                val mHolder = holder as EmptyStateSectionsHolder
                // Connectivity is checked at bind time, so the empty state reflects the network
                // status when the row is shown.
                mHolder.update(
                    isOnline = NetUtils.isOnline(holder.itemView.context),
                    errorMsg = errorMessage
                )
            }
            else -> throw RuntimeException(
                "onBindViewHolder: viewType " + getItemViewType(
                    flatPosition
                ) + " is not known"
            )
        }
    }

    /**
     * Every child of every group reports the same type, which isChild relies on.
     */
    override fun getChildViewType(position: Int, group: ExpandableGroup<*>?, childIndex: Int): Int {
        return TYPE_SUB_SECTION
    }

    override fun isChild(viewType: Int): Boolean {
        return viewType == TYPE_SUB_SECTION
    }

    /**
     * Must cover every type returned by getGroupViewType.
     */
    override fun isGroup(viewType: Int): Boolean {
        return viewType == TYPE_SECTION || viewType == TYPE_HEADER || viewType == TYPE_EMPTY
    }


}
