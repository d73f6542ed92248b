/*
 * Holds an offline flag as a MutableStateFlow that collectors can observe, and carries it through
 * a Parcel as one byte: 1 means offline and 0 means online. When read back, any nonzero byte
 * counts as offline.
 */
package ru.weldalix.chat.chatsdk.util

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.flow.MutableStateFlow

internal class ConnectionStatus() : Parcelable {

    private val offline : MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Returns the flow itself rather than a copy, so callers can both observe it and change it.
     */
    fun isOffline(): MutableStateFlow<Boolean> = offline

    constructor(parcel: Parcel) : this() {
        offline.value = (parcel.readByte() != 0.toByte())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (offline.value) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConnectionStatus> {
        override fun createFromParcel(parcel: Parcel): ConnectionStatus {
            return ConnectionStatus(parcel)
        }

        override fun newArray(size: Int): Array<ConnectionStatus?> {
            return arrayOfNulls(size)
        }
    }
}
