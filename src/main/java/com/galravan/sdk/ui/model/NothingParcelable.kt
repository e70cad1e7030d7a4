/*
 * A Parcelable that carries no data. writeToParcel writes a single marker int 1, and Creator
 * returns a new instance when that int is nonzero or null when it is 0.
 */
package com.galravan.sdk.ui.model

import android.os.Parcel
import android.os.Parcelable

class NothingParcelable : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NothingParcelable?> = Creator()
    }

    class Creator : Parcelable.Creator<NothingParcelable?> {

        override fun createFromParcel(parcel: Parcel): NothingParcelable? {
            // A zero marker yields null, which is why CREATOR is typed nullable.
            return if (parcel.readInt() != 0) {
                NothingParcelable()
            } else null
        }

        override fun newArray(size: Int): Array<NothingParcelable?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
