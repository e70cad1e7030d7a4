/*
 * Stores the content of one widget and round-trips it through a Parcel. The eighteen fields are
 * written in declaration order: strings directly, zoom with a presence flag, nested models inline
 * and images as a counted list. Creator reads them back in the same order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The content of one article widget; which fields are set depends on the widget type. A
 * related-article widget carries its article in article.
 */
data class CosmosArticleWidgetData(
        val meta: CosmosWidgetDataMeta? = null,
        val html: String? = null,
        val text: String? = null,
        val title: String? = null,
        val description: String? = null,
        val quote: String? = null,
        val cite: String? = null,
        val url: String? = null,
        val provider_url: String? = null,
        val thumbnail: String? = null,
        val thumbnail_url: String? = null,
        val address: String? = null,
        val coordinates: String? = null,
        val zoom: Int? = null,
        val image: CosmosImage? = null,
        val images: List<CosmosImage>? = null,
        val gif: CosmosGif? = null,
        val article: CosmosArticleStub? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Any field added to the constructor needs a write here and a read at the same position in
     * createFromParcel. Otherwise every later field is read from the wrong offset.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeObj(meta)
        writeString(html)
        writeString(text)
        writeString(title)
        writeString(description)
        writeString(quote)
        writeString(cite)
        writeString(url)
        writeString(provider_url)
        writeString(thumbnail)
        writeString(thumbnail_url)
        writeString(address)
        writeString(coordinates)
        writeIntN(zoom)
        writeObj(image)
        // A null list writes 0. A list of two images writes 1, then 2, then each image's fields,
        // so an empty list comes back as an empty list rather than null.
        writeObjList(images)
        writeObj(gif)
        // The nested stub holds no widget data, so writing a related-article widget never recurses
        // back into this type.
        writeObj(article)
    }

    class Creator : Parcelable.Creator<CosmosArticleWidgetData> {
        override fun createFromParcel(source: Parcel): CosmosArticleWidgetData = CosmosArticleWidgetData(
                source.readObj(CosmosWidgetDataMeta.CREATOR),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readIntN(),
                source.readObj(CosmosImage.CREATOR),
                source.readObjList(CosmosImage.CREATOR),
                source.readObj(CosmosGif.CREATOR),
                source.readObj(CosmosArticleStub.CREATOR)
        )

        override fun newArray(size: Int): Array<CosmosArticleWidgetData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosArticleWidgetData> = Creator()
    }
}
