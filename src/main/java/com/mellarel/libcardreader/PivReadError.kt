package com.mellarel.libcardreader

// ! Error reading PIV data from a card.
sealed class PivReadError : Exception() {
    class Ok : PivReadError()
    class CardRemoved : PivReadError()
    class DataObjectMissing : PivReadError()
    class DataObjectSize : PivReadError()
    class CardFailure : PivReadError()
}
