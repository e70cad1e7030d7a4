/*
 * Bundles the values needed to embed one article's comment thread and passes them between screens
 * as a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What the comments screen needs to embed an article's comment thread.
 */
data class CosmosCommentsMeta(
        val publicationName: String,
        val articleUrl: String,
        val articleSlug: String,
        val commentAuth: String?,
        val disqusApiKey: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(publicationName)
        writeString(articleUrl)
        writeString(articleSlug)
        writeString(commentAuth)
        writeString(disqusApiKey)
    }

    class Creator : Parcelable.Creator<CosmosCommentsMeta> {
        /**
         * Four of the five strings are non-null and are read back with !!, so a Parcel with null
         * in any of those slots throws on reading. Only commentAuth may be null. The read order
         * must match writeToParcel.
         */
        override fun createFromParcel(source: Parcel): CosmosCommentsMeta = CosmosCommentsMeta(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString(),
                source.readString()!!
        )

        override fun newArray(size: Int): Array<CosmosCommentsMeta?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosCommentsMeta> = Creator()
    }
}
