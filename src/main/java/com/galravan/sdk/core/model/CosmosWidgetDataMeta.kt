/*
 * Holds a widget's embed details (markup, provider, address, thumbnail, title) and passes them
 * through a Parcel.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Embed details of a widget (youtube, soundcloud and the like).
 */
data class CosmosWidgetDataMeta(
        val html: String? = null,
        val provider_url: String? = null,
        val url: String? = null,
        val thumbnail: String? = null,
        val title: String? = null
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Writes five strings in declaration order. writeString keeps nulls, so no presence flags are
     * needed and each field occupies one slot.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(html)
        writeString(provider_url)
        writeString(url)
        writeString(thumbnail)
        writeString(title)
    }

    class Creator : Parcelable.Creator<CosmosWidgetDataMeta> {
        /**
         * Reads the five strings back in the same order. Because all slots have the same type,
         * swapping two reads would silently swap the values.
         */
        override fun createFromParcel(source: Parcel): CosmosWidgetDataMeta = CosmosWidgetDataMeta(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()
        )

        override fun newArray(size: Int): Array<CosmosWidgetDataMeta?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosWidgetDataMeta> = Creator()
    }
}
