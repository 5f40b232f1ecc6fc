package com.mellarel.security.commandcentremobile.items

import org.json.JSONObject

class TagboardAccessZone(data: JSONObject) : AccessZone(data) {

    /**
     * Counts people, not entries. A cardholder with a tour group of 5 adds 5, and any other
     * cardholder adds 1.
     */
    var totalCount: Int = 0 //count of cardholders on the access zone
    val cardholders = ArrayList<TagboardCardholder>()

    fun addCardholderAt(ch : TagboardCardholder, index: Int) {
        //add the cardholder to the list
        cardholders.add(index, ch)
        //updates the total count
        if (ch.tourGroupCount != 0) {
            totalCount += ch.tourGroupCount
        } else {
            totalCount += 1
        }
    }

    /**
     * The index must be valid. The count is read before removal so it reverses exactly what
     * addCardholderAt added.
     */
    fun removeCardholderAtIndex(index: Int) {
        //determines the count of the total cardholders on the access zone
        val tourGroupCount = cardholders[index].tourGroupCount
        if (tourGroupCount != 0) {
            totalCount -= tourGroupCount
        } else {
            totalCount -= 1
        }
        //remove the cardholder
        cardholders.removeAt(index)
    }

}
