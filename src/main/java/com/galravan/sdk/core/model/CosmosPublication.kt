/*
 * Holds a publication id and passes it through a Parcel as a single nullable string. It is
 * embedded in articles and article stubs.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosPublication(
        val id: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
    }

    class Creator : Parcelable.Creator<CosmosPublication> {
        /**
         * Reads the one string written by writeToParcel; no presence flag is used.
         */
        override fun createFromParcel(source: Parcel): CosmosPublication = CosmosPublication(source.readString())

        override fun newArray(size: Int): Array<CosmosPublication?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosPublication> = Creator()
    }
}
