/*
 * Holds one comment-thread count and passes it through a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One comment thread; posts is its number of comments.
 */
data class CosmosDisqusThreadMetaData(
        val posts: Int? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // posts uses a presence flag, so null writes [0] and zero writes [1, 0]. An unknown count
        // therefore stays distinct from an empty thread.
        writeIntN(posts)
    }

    class Creator : Parcelable.Creator<CosmosDisqusThreadMetaData> {
        override fun createFromParcel(source: Parcel): CosmosDisqusThreadMetaData = CosmosDisqusThreadMetaData(source.readIntN())

        override fun newArray(size: Int): Array<CosmosDisqusThreadMetaData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosDisqusThreadMetaData> = Creator()
    }
}
