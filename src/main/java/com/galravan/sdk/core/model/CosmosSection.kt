/*
 * Models a node of the section tree. It derives display flags from its fields and passes the whole
 * subtree through a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A node of the section tree. link is either a site path ("/pub/section/") or an outside URL
 * that opens in a browser; a section with cosmosArticleSlug opens that one article.
 */
data class CosmosSection(
        val id: String? = null,
        val name: String? = null,
        val link: String? = null,
        val cosmosPublicationId: String? = null,
        val cosmosArticleSlug: String? = null,
        val isSpecialReport: Boolean? = null,
        val subSections: List<CosmosSection>? = null
) : Parcelable {

    /**
     * Empty string when id is null.
     */
    val sectionId: String
        get() = id ?: ""

    /**
     * True for any link beginning with http, https included. A site path such as /pub/section/
     * gives false, and so does a null link.
     */
    val isLink: Boolean
        get() = link?.startsWith("http") == true

    /**
     * False for a null or empty slug.
     */
    val isArticleSection: Boolean
        get() = !cosmosArticleSlug.isNullOrEmpty()

    /**
     * Null when subSections is null, and false when it is an empty list.
     */
    val hasSubSections: Boolean?
        get() = subSections?.isNotEmpty()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
        writeString(link)
        writeString(cosmosPublicationId)
        writeString(cosmosArticleSlug)
        writeBoolN(isSpecialReport)
        writeObjList(subSections)
    }

    class Creator : Parcelable.Creator<CosmosSection> {
        /**
         * Sub-sections are read with this same CREATOR, so nesting of any depth is rebuilt
         * recursively, mirroring writeObjList in writeToParcel.
         */
        override fun createFromParcel(source: Parcel): CosmosSection = CosmosSection(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readBoolN(),
                source.readObjList(CREATOR)
        )

        override fun newArray(size: Int): Array<CosmosSection?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosSection> = Creator()
    }
}
