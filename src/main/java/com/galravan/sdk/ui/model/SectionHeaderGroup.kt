package com.galravan.sdk.ui.model

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/** The title row at the top of the sections list. It has no children. */
class SectionHeaderGroup(headerText: String) :
    ExpandableGroup<NothingParcelable>(headerText, emptyList())
