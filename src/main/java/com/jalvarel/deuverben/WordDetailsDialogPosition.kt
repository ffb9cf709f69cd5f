/*
 * Carries the dialog's vertical position and its above/below choice as a Parcelable, so it can be
 * passed as a fragment argument.
 */
package com.jalvarel.deuverben

import android.os.Parcel
import android.os.Parcelable

class WordDetailsDialogPosition(val coordinate: Int, val showOnTop: Boolean = false):
        Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them: the int first, then the byte,
     * where any nonzero byte means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(coordinate)
        parcel.writeByte(if (showOnTop) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WordDetailsDialogPosition> {
        override fun createFromParcel(parcel: Parcel): WordDetailsDialogPosition {
            return WordDetailsDialogPosition(parcel)
        }

        override fun newArray(size: Int): Array<WordDetailsDialogPosition?> {
            return arrayOfNulls(size)
        }
    }
}
