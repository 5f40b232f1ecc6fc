/*
 * Holds a given name, an optional family name, a date-of-birth string and an expiry Date, and
 * makes them Parcelable. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

class NzCovidPassContents(val givenName: String, val familyName: String?, val dateOfBirth: String, val expiry: Date): Parcelable {

    /**
     * A null given name or date of birth is replaced with a fixed placeholder, and expiry is
     * rebuilt from its stored epoch milliseconds.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "defaultGivenName",
        parcel.readString(),
        parcel.readString() ?: "defaultDateOfBirth",
        Date(parcel.readLong())) {
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(givenName)
        parcel.writeString(familyName)
        parcel.writeString(dateOfBirth)
        // Only the millisecond value is written, so the Date is recreated as a new object when
        // unparcelled.
        parcel.writeLong(expiry.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NzCovidPassContents> {
        override fun createFromParcel(parcel: Parcel): NzCovidPassContents {
            return NzCovidPassContents(parcel)
        }

        override fun newArray(size: Int): Array<NzCovidPassContents?> {
            return arrayOfNulls(size)
        }
    }
}
