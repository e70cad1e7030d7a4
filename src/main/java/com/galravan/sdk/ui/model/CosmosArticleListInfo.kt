/*
 * Carries a position and an article count as a Parcelable: writeToParcel stores the two ints, and
 * the nested Creator reads them back in the same order.
 */
package com.galravan.sdk.ui.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosArticleListInfo(val position: Int, val articleCount: Int) :
    Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosArticleListInfo> = Creator()
    }

    class Creator : Parcelable.Creator<CosmosArticleListInfo> {
        override fun createFromParcel(parcel: Parcel): CosmosArticleListInfo {
            // Kotlin evaluates the arguments left to right, so the first int read becomes position
            // and the second becomes articleCount.
            return CosmosArticleListInfo(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<CosmosArticleListInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(position)
        parcel.writeInt(articleCount)
    }
}
