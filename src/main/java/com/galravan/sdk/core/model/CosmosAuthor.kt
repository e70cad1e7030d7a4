/*
 * Holds an author's byline data and copies it through a Parcel in declaration order. The image and
 * the social links are written inline behind presence flags.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosAuthor(
        val name: String? = null,
        val title: String? = null,
        val bio: String? = null,
        val image: CosmosImage? = null,
        val social: CosmosAuthorSocial? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Reads in createFromParcel must follow this order. A null image writes a single 0, and the
     * social block starts immediately after it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(title)
        writeString(bio)
        writeObj(image)
        writeObj(social)
    }

    class Creator : Parcelable.Creator<CosmosAuthor> {
        override fun createFromParcel(source: Parcel): CosmosAuthor = CosmosAuthor(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readObj(CosmosImage.CREATOR),
                source.readObj(CosmosAuthorSocial.CREATOR)
        )

        override fun newArray(size: Int): Array<CosmosAuthor?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosAuthor> = Creator()
    }
}
