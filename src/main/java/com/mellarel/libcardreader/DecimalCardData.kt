package com.mellarel.libcardreader

/**
 * Decimal card data as encoded on a Tiris/cardax card: card number, 16-bit facility code, region
 * (0 shows as 'A') and issue level.
 */
data class DecimalCardData(
    val number: Long,
    val facilityCode: Int,
    val regionCode: Int,
    val issueNumber: Int
)
