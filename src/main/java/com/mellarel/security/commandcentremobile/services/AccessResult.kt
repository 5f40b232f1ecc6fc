/*
 * Pairs an access decision with the mode it was made in.
 */
package com.mellarel.security.commandcentremobile.services

data class AccessResult(val accessDecision: AccessDecision, val accessMode: AccessMode)
