/*
 * Holds the cardholder JSON, the operator JSON and a competency link together; each may be null.
 */
package com.mellarel.security.commandcentremobile.cardholders

import com.mellarel.security.commandcentremobile.common.Link

import org.json.JSONObject

class LoadCardholderInfo(val cardholderJson: JSONObject?, val operatorJson: JSONObject?, val covidPassCompetencyLink: Link?)
