package com.mellarel.security.commandcentremobile.demoSite.controllers

import org.json.JSONObject

/**
 * One client subscription: its id and the items it watches, each item id mapped to the URL to
 * poll next for that item.
 */
class SubscriptionInfo(val id: String) {
    var subscriptionItems: JSONObject? = null
}
