package com.galravan.sdk.ui.model

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/** The row shown in the sections list while there are no sections. It has no children. */
class SectionEmptyStateGroup : ExpandableGroup<NothingParcelable>("", emptyList())
