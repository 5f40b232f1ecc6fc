/*
 * A message-less exception that CardReadContext.timedOut wraps in an Error state.
 */
package com.mellarel.security.commandcentremobile.services

class CardReadTimedOutError : Exception()
