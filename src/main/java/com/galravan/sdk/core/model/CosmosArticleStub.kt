/*
 * Carries a short article reference and moves it between Android components as a Parcel.
 * writeToParcel writes the fields in declaration order through the nullable helpers of ParcelExt,
 * and Creator reads them back in the same order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A short form of another article, as shown by the related-article widgets.
 */
data class CosmosArticleStub(
        val key: Long? = null,
        val slug: String? = null,
        val pub_url: String? = null,
        val publication: CosmosPublication? = null,
        val title: String? = null,
        val synopsis: String? = null,
        val section: CosmosSection? = null,
        val image: CosmosImage? = null,
        val content_type: String? = null,
        val published: Long? = null,
        val updated: Long? = null,
        val sponsor: String? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The order and the helper used for each field must match createFromParcel exactly, because
     * swapping two lines shifts every later read. Nullable Long fields take a presence flag, so a
     * null key writes only 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLongN(key)
        writeString(slug)
        writeString(pub_url)
        writeObj(publication)
        writeString(title)
        writeString(synopsis)
        writeObj(section)
        writeObj(image)
        writeString(content_type)
        writeLongN(published)
        writeLongN(updated)
        writeString(sponsor)
    }

    class Creator : Parcelable.Creator<CosmosArticleStub> {
        /**
         * Kotlin evaluates these arguments left to right, so their order here is the read order.
         */
        override fun createFromParcel(source: Parcel): CosmosArticleStub = CosmosArticleStub(
                source.readLongN(),
                source.readString(),
                source.readString(),
                source.readObj(CosmosPublication.CREATOR),
                source.readString(),
                source.readString(),
                source.readObj(CosmosSection.CREATOR),
                source.readObj(CosmosImage.CREATOR),
                source.readString(),
                source.readLongN(),
                source.readLongN(),
                source.readString()
        )

        override fun newArray(size: Int): Array<CosmosArticleStub?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosArticleStub> = Creator()
    }
}
