/*
 * Parcelable holder for a company's descriptive fields, all optional, so it can pass through an
 * Android Parcel. writeToParcel and Creator.createFromParcel must visit the fields in the same
 * order. Strings go through writeString/readString, which carry null themselves. Each nullable
 * number or Boolean is preceded by an int marker, 1 if present and 0 if absent. CREATOR exposes
 * the reader under the name Android looks up.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

class CosmosCompany(
        val name: String? = null,
        val type_id: String? = null,
        val symbol: String? = null,
        val created: Long? = null,
        val state: String? = null,
        val currency_id: String? = null,
        val exchange_id: String? = null,
        val version: Int? = null,
        val security_id: String? = null,
        val isin: String? = null,
        val equity_company_id: String? = null,
        val client_fund: Boolean? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(type_id)
        writeString(symbol)
        // A null created writes only 0; created = 5 writes 1 then the long 5, so the reader takes
        // two values.
        created?.let { writeInt(1); writeLong(it) } ?: writeInt(0)
        writeString(state)
        writeString(currency_id)
        writeString(exchange_id)
        version?.let { writeInt(1); writeInt(it) } ?: writeInt(0)
        writeString(security_id)
        writeString(isin)
        writeString(equity_company_id)
        // The Boolean is stored as 1 for true or 0 for false after the marker, so false writes 1,
        // 0 and null writes just 0.
        client_fund?.let { writeInt(1); writeInt(if (it) 1 else 0) } ?: writeInt(0)
    }

    class Creator : Parcelable.Creator<CosmosCompany> {
        override fun createFromParcel(source: Parcel): CosmosCompany = CosmosCompany(
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readLong() else null,
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readInt() else null,
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() != 0) source.readInt() != 0 else null
        )

        override fun newArray(size: Int): Array<CosmosCompany?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CosmosCompany> = Creator()
    }
}
