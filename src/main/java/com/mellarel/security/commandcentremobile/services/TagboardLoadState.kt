/*
 * Marks which stage of tagboard loading has finished.
 */
package com.mellarel.security.commandcentremobile.services

enum class TagboardLoadState {
    INITIAL_LOAD_COMPLETE,
    ACCESS_ZONES_LOADED
}
