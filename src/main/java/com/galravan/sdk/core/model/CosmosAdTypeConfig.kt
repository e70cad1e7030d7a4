/*
 * Describes one ad slot and implements Parcelable by hand. writeToParcel and
 * Creator.createFromParcel must handle the same nine fields in the same order, since a parcel
 * carries no field names. Enums travel by name, booleans as 1 or 0, and the nullable Ints through
 * writeIntN and readIntN.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One ad slot. In an article list it rides on a placeholder CosmosArticleSummary.
 */
data class CosmosAdTypeConfig(
        val typeKey: String,
        val adType: AdType,
        val adUnitId: String? = null,
        val adUnitLayout: Int? = null,
        val autoReload: Boolean,
        val position: AdPosition,
        val offset: Int,
        val forceHide: Boolean = false,
        val listPlacementIndex: Int? = null
) : Parcelable {

    enum class AdType { Banner, Interstitial, Interscoller }

    enum class AdPosition { Above, Below }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(typeKey)
        // createFromParcel rebuilds this with AdType.valueOf, which throws for a name that is not
        // a current constant.
        writeString(adType.name)
        writeString(adUnitId)
        writeIntN(adUnitLayout)
        // Read back as readInt() != 0, so any non-zero value means true.
        writeInt(if (autoReload) 1 else 0)
        writeString(position.name)
        writeInt(offset)
        writeInt(if (forceHide) 1 else 0)
        writeIntN(listPlacementIndex)
    }

    class Creator : Parcelable.Creator<CosmosAdTypeConfig> {
        /**
         * Arguments are read in exactly the order writeToParcel wrote them; adding a field means
         * adding it at the same position in both.
         */
        override fun createFromParcel(source: Parcel): CosmosAdTypeConfig = CosmosAdTypeConfig(
                source.readString()!!,
                AdType.valueOf(source.readString()!!),
                source.readString(),
                source.readIntN(),
                source.readInt() != 0,
                AdPosition.valueOf(source.readString()!!),
                source.readInt(),
                source.readInt() != 0,
                source.readIntN()
        )

        override fun newArray(size: Int): Array<CosmosAdTypeConfig?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosAdTypeConfig> = Creator()
    }
}
