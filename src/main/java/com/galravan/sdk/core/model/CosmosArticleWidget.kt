package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One block of an article body (text, image, gallery, quote, youtube, ...). For a youtube widget
 * id is the video id.
 */
data class CosmosArticleWidget(
        val id: String? = null,
        val type: String? = null,
        val data: CosmosArticleWidgetData? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(type)
        writeObj(data)
    }

    class Creator : Parcelable.Creator<CosmosArticleWidget> {
        override fun createFromParcel(source: Parcel): CosmosArticleWidget = CosmosArticleWidget(
                source.readString(),
                source.readString(),
                source.readObj(CosmosArticleWidgetData.CREATOR)
        )

        override fun newArray(size: Int): Array<CosmosArticleWidget?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosArticleWidget> = Creator()
    }
}
