/*
 * Describes one image and its credits, and passes it through a Parcel with the fields written in
 * declaration order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * blur is a small base64 image shown until url has loaded.
 */
data class CosmosImage(
        val url: String? = null,
        val blur: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        val title: String? = null,
        val description: String? = null,
        val author: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(url)
        writeString(blur)
        // width and height carry presence flags, so a missing size reads back as null, not 0. For
        // example, width 640 writes [1, 640] and a null height writes [0].
        writeIntN(width)
        writeIntN(height)
        writeString(title)
        writeString(description)
        writeString(author)
    }

    class Creator : Parcelable.Creator<CosmosImage> {
        /**
         * Reads in write order: two strings, then two flagged ints, then three strings.
         */
        override fun createFromParcel(source: Parcel): CosmosImage = CosmosImage(
                source.readString(),
                source.readString(),
                source.readIntN(),
                source.readIntN(),
                source.readString(),
                source.readString(),
                source.readString()
        )

        override fun newArray(size: Int): Array<CosmosImage?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosImage> = Creator()
    }
}
