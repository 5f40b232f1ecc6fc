/*
 * Holds the links and the displayed cardholder limit for the tagboard feature. A null link means
 * that link is absent.
 */
package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.common.Link

class TagboardFeatureConfiguration(
    val tagboards: Link?,
    val divisons: Link?,
    val monitor: Link?,
    val monitorDivisions: Link?,
    val updateLocationAccessZones: Link?,
    val updateCardholderLocationWithCard: Link?,
    val maxDisplayedCardholders: Int
)
