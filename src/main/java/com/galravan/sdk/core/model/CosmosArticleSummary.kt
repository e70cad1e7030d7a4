/*
 * Writes and reads one list-entry summary as a Parcel. Nested images, section, author and ad
 * config are each written inline after a presence flag.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An article as an entry of a list. A summary whose adConfig is set is an ad row, not an article.
 */
data class CosmosArticleSummary(
        val key: Long,
        val slug: String,
        val pub_url: String? = null,
        val title_section_text: String? = null,
        val image_header: CosmosImage? = null,
        val image: CosmosImage? = null,
        val section: CosmosSection? = null,
        val author: CosmosAuthor? = null,
        val published: Long? = null,
        val updated: Long? = null,
        val comments_enabled: Boolean? = null,
        val hasVideo: Boolean = false,
        val adConfig: CosmosAdTypeConfig? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // key is non-null, so it is written as a bare long with no presence flag and read back
        // with readLong.
        writeLong(key)
        // slug is non-null here but is read back with !!. A Parcel holding a null string in this
        // slot throws a NullPointerException on reading.
        writeString(slug)
        writeString(pub_url)
        writeString(title_section_text)
        writeObj(image_header)
        writeObj(image)
        writeObj(section)
        writeObj(author)
        writeLongN(published)
        writeLongN(updated)
        writeBoolN(comments_enabled)
        // hasVideo is a plain Boolean written as 1 or 0 with no flag. comments_enabled, just
        // above, is different: it writes [0] for null, [1, 1] for true and [1, 0] for false.
        writeInt(if (hasVideo) 1 else 0)
        writeObj(adConfig)
    }

    class Creator : Parcelable.Creator<CosmosArticleSummary> {
        override fun createFromParcel(source: Parcel): CosmosArticleSummary = CosmosArticleSummary(
                source.readLong(),
                source.readString()!!,
                source.readString(),
                source.readString(),
                source.readObj(CosmosImage.CREATOR),
                source.readObj(CosmosImage.CREATOR),
                source.readObj(CosmosSection.CREATOR),
                source.readObj(CosmosAuthor.CREATOR),
                source.readLongN(),
                source.readLongN(),
                source.readBoolN(),
                source.readInt() != 0,
                source.readObj(CosmosAdTypeConfig.CREATOR)
        )

        override fun newArray(size: Int): Array<CosmosArticleSummary?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosArticleSummary> = Creator()
    }
}
