/*
 * Holds a GIF's two addresses and passes them through a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosGif(
        val embed_url: String? = null,
        val url: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(embed_url)
        writeString(url)
    }

    class Creator : Parcelable.Creator<CosmosGif> {
        /**
         * Arguments are evaluated left to right, so the first string read becomes embed_url, which
         * matches the write order.
         */
        override fun createFromParcel(source: Parcel): CosmosGif = CosmosGif(source.readString(), source.readString())

        override fun newArray(size: Int): Array<CosmosGif?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosGif> = Creator()
    }
}
