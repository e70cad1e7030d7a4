/*
 * Pairs a video widget with the article it came from and passes both through a Parcel, with the
 * fields written in declaration order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A video widget taken from an article, with the article it sits in (article_key is numeric).
 */
data class CosmosVideoData(
        val widget_type: String? = null,
        val widget_data: CosmosArticleWidget? = null,
        val article_key: String? = null,
        val article_url: String? = null,
        val article_title: String? = null,
        val article_section: String? = null,
        val url: String? = null,
        val published: Long? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * widget_type is written first, before the inline widget, so Creator must read a string and
     * then a full CosmosArticleWidget. The widget's own type field is separate from widget_type.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(widget_type)
        writeObj(widget_data)
        writeString(article_key)
        writeString(article_url)
        writeString(article_title)
        writeString(article_section)
        writeString(url)
        // published is flagged: null writes [0], and a time writes 1 followed by the long.
        writeLongN(published)
    }

    class Creator : Parcelable.Creator<CosmosVideoData> {
        /**
         * Eight reads, in the order written.
         */
        override fun createFromParcel(source: Parcel): CosmosVideoData = CosmosVideoData(
                source.readString(),
                source.readObj(CosmosArticleWidget.CREATOR),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readLongN()
        )

        override fun newArray(size: Int): Array<CosmosVideoData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosVideoData> = Creator()
    }
}
