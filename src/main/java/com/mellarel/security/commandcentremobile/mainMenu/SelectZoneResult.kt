package com.mellarel.security.commandcentremobile.mainMenu

import com.mellarel.security.commandcentremobile.items.FTItem

/**
 * The three outcomes sent through accessZoneSelected: a chosen item, a cleared selection, or
 * cancellation.
 */
sealed class SelectZoneResult {
    class SelectedItem(val item: FTItem): SelectZoneResult()
    class Cleared(): SelectZoneResult()
    class Cancelled(): SelectZoneResult()
}
