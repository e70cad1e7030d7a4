/*
 * Parcelable Disqus thread metadata holding an optional code and an optional list of entries. Each
 * field is preceded by a 1/0 presence marker, and createFromParcel reads everything back in write
 * order.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

data class CosmosDisqusThreadMeta(
        val code: Int? = null,
        val response: List<CosmosDisqusThreadMetaData>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        code?.let { writeInt(1); writeInt(it) } ?: writeInt(0)
        // The list is written as marker 1, its size, then each entry inline through its own
        // writeToParcel; two entries give 1, 2, entry, entry.
        response?.let { writeInt(1); writeInt(it.size); it.forEach { data -> data.writeToParcel(dest, 0) } } ?: writeInt(0)
    }

    class Creator : Parcelable.Creator<CosmosDisqusThreadMeta> {
        override fun createFromParcel(source: Parcel): CosmosDisqusThreadMeta = CosmosDisqusThreadMeta(
                if (source.readInt() != 0) source.readInt() else null,
                if (source.readInt() != 0) ArrayList<CosmosDisqusThreadMetaData>().apply { repeat(source.readInt()) { add(CosmosDisqusThreadMetaData.CREATOR.createFromParcel(source)) } } else null
        )

        override fun newArray(size: Int): Array<CosmosDisqusThreadMeta?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosDisqusThreadMeta> = Creator()
    }
}
