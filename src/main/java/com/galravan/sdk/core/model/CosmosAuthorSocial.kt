/*
 * Holds an author's three social profile strings and passes them through a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosAuthorSocial(
        val facebook: String? = null,
        val twitter: String? = null,
        val instagram: String? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Strings go through Parcel.writeString, which keeps null without a separate flag, so this
     * type writes no presence ints of its own.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(facebook)
        writeString(twitter)
        writeString(instagram)
    }

    class Creator : Parcelable.Creator<CosmosAuthorSocial> {
        /**
         * Reads the strings in the order they were written: facebook, twitter, instagram.
         */
        override fun createFromParcel(source: Parcel): CosmosAuthorSocial = CosmosAuthorSocial(
                source.readString(),
                source.readString(),
                source.readString()
        )

        override fun newArray(size: Int): Array<CosmosAuthorSocial?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosAuthorSocial> = Creator()
    }
}
