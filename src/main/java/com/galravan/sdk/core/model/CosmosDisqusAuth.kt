/*
 * Parcelable wrapper whose only content is one comment_auth string, written and read back as a
 * single string.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosDisqusAuth(
        val comment_auth: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(comment_auth)
    }

    class Creator : Parcelable.Creator<CosmosDisqusAuth> {
        override fun createFromParcel(source: Parcel): CosmosDisqusAuth = CosmosDisqusAuth(
                source.readString()!!
        )

        override fun newArray(size: Int): Array<CosmosDisqusAuth?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosDisqusAuth> = Creator()
    }
}
