package com.mellarel.libcardreader

/**
 * A programming or configuration error inside the card reader library.
 */
class FatalError(message: String) : Exception(message)
