package com.mellarel.security.commandcentremobile.tagboards

/**
 * Implemented by a fragment that can take a back press before the container activity finishes.
 */
interface BackPressHandler {
    /**
     * Handle the back press.
     * @return true if the back press was handled, false otherwise.
     */
    fun onBackPressed(): Boolean
}
