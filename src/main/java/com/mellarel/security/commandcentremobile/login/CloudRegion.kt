/*
 * Lists the cloud regions a login can target, each with a stored key, an API base URL and a
 * display string resource, and maps stored keys back to regions.
 */
package com.mellarel.security.commandcentremobile.login

import com.mellarel.security.commandcentremobile.R

enum class CloudRegion(val value: String, val baseUrl: String, val stringId: Int) {
    AP_SOUTHEAST_2("apSoutheast2", "https://api-au.cloud.example/api", R.string.cloud_region_ap_southeast_2),
    US_EAST_1("usEast1", "https://api-us.cloud.example/api", R.string.cloud_region_us_east_1),
    CUSTOM("custom", "", R.string.cloud_region_custom);

    companion object {
        val DEFAULT = AP_SOUTHEAST_2
        
        /**
         * Matching on value is case-sensitive. For example, "usEast1" gives US_EAST_1, while any
         * unknown string gives DEFAULT.
         */
        fun parse(string: String): CloudRegion {
            for (region in values()) {
                if (string == region.value) {
                    return region
                }
            }
            return DEFAULT
        }
    }
}
