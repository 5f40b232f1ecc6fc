/*
 * Exception with no message or data; callers tell it apart only by its type.
 */
package com.mellarel.security.commandcentremobile.services

class DuplicateCardReadError : Exception()
