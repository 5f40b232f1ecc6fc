/*
 * Sealed row type for the tagboard list, wrapping either a tagboard cardholder or an access zone
 * view model.
 */
package com.mellarel.security.commandcentremobile.tagboards

import com.mellarel.security.commandcentremobile.items.TagboardCardholder

internal sealed class DisplayedItem {
    class Cardholder(val cardholder: TagboardCardholder) : DisplayedItem()
    class AccessZone(val accessZone: TagboardAccessZoneViewModel) : DisplayedItem()
}
