/*
 * Supplies the read/write pairs that every Parcelable model here relies on. Each write helper must
 * be matched by its read helper at the same position in the stream.
 */
package com.galravan.sdk.core.model

import android.os.Parcel
import android.os.Parcelable

// Nullable values are written as a presence flag (1 or 0) followed by the value, as in
// CosmosCompany; nested models and lists are written inline with flags 0.

internal fun Parcel.writeIntN(v: Int?) { v?.let { writeInt(1); writeInt(it) } ?: writeInt(0) }
/**
 * Consumes one int for null and two for a value: [1, 7] reads as 7, and [0] reads as null.
 */
internal fun Parcel.readIntN(): Int? = if (readInt() != 0) readInt() else null
internal fun Parcel.writeLongN(v: Long?) { v?.let { writeInt(1); writeLong(it) } ?: writeInt(0) }
internal fun Parcel.readLongN(): Long? = if (readInt() != 0) readLong() else null
internal fun Parcel.writeBoolN(v: Boolean?) { v?.let { writeInt(1); writeInt(if (it) 1 else 0) } ?: writeInt(0) }
internal fun Parcel.readBoolN(): Boolean? = if (readInt() != 0) readInt() != 0 else null

/**
 * Only the object's fields are written, not its class, so the reader must pass the creator of the
 * exact type that was written.
 */
internal fun Parcel.writeObj(v: Parcelable?) { v?.let { writeInt(1); it.writeToParcel(this, 0) } ?: writeInt(0) }
internal fun <T> Parcel.readObj(creator: Parcelable.Creator<T>): T? =
        if (readInt() != 0) creator.createFromParcel(this) else null

internal fun Parcel.writeObjList(v: List<Parcelable>?) {
    v?.let { writeInt(1); writeInt(it.size); it.forEach { item -> item.writeToParcel(this, 0) } } ?: writeInt(0)
}
/**
 * An empty list was written as [1, 0] and reads back as an empty list, not null. The size int
 * decides how many items the creator reads.
 */
internal fun <T> Parcel.readObjList(creator: Parcelable.Creator<T>): List<T>? =
        if (readInt() != 0) ArrayList<T>().apply { repeat(readInt()) { add(creator.createFromParcel(this@readObjList)) } } else null
