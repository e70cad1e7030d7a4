package com.galravan.sdk.ui.model

import com.galravan.sdk.core.model.CosmosSection
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/** A section row of the sections list, which expands to the section's sub-sections. */
class SectionExpandableGroup(val section: CosmosSection) :
    ExpandableGroup<CosmosSection>(section.name, section.subSections ?: emptyList())
