/*
 * Pairs a podcast widget with its article's key, address, title, section and publication time, and
 * passes them all through a Parcel in declaration order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A podcast embed widget taken from an article, with the article it sits in.
 */
data class CosmosPodcastData(
        val widget_data: CosmosArticleWidget? = null,
        val article_key: String? = null,
        val article_url: String? = null,
        val article_title: String? = null,
        val article_section: String? = null,
        val published: Long? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The widget is written inline, so its own id, type and data come first.
        // CosmosArticleWidget.CREATOR must read them fully before article_key is read.
        writeObj(widget_data)
        writeString(article_key)
        writeString(article_url)
        writeString(article_title)
        writeString(article_section)
        // published is a nullable Long and carries a flag: null writes [0].
        writeLongN(published)
    }

    class Creator : Parcelable.Creator<CosmosPodcastData> {
        override fun createFromParcel(source: Parcel): CosmosPodcastData = CosmosPodcastData(
                source.readObj(CosmosArticleWidget.CREATOR),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readLongN()
        )

        override fun newArray(size: Int): Array<CosmosPodcastData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosPodcastData> = Creator()
    }
}
