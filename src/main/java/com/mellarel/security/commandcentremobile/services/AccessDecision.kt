/*
 * Lists every access decision with an integer code and a display message. Codes above zero are
 * grants or conditional grants, from plain GRANTED at 1 up to WITH_DUAL_AUTH at 5. Codes below
 * zero are denials, running from -1 to -17, plus DENIED_UNEXPECTED at -64.
 */
package com.mellarel.security.commandcentremobile.services

/**
 * value holds the integer code for each decision, so its sign separates the grant group from the
 * denial group.
 */
enum class AccessDecision(val value: Int) {

    // granted
    WITH_DUAL_AUTH(5), // requires a second authentication before access is granted
    WITH_ESCORT(4), // requires an escort before access is granted
    GRANTED_WITH_PASSBACK(3), // granted but would violate apb
    GRANTED_WITH_COMPETENCIES(2), // granted but does not have all required competencies for the zone
    GRANTED(1), // granted

    // denied
    DENIED_ZONE(-1),
    DENIED_ZONE_TIME(-2),
    DENIED_AUTH(-3),
    DENIED_LOCKDOWN(-4),
    DENIED_LIFT(-5),
    DENIED_COMPETENCY(-6),
    DENIED_COMPETENCIES(-7),
    DENIED_DUAL_AUTH(-8),
    DENIED_SECOND_DUAL_AUTH(-9),
    DENIED_NOT_ESCORT(-10),
    DENIED_TAILGATING_VISITORS(-11),
    DENIED_PASSBACK(-12),
    DENIED_TAILGATING(-13),
    DENIED_DUAL_AUTH_REPEAT(-14),
    DENIED_CHALLENGE(-15),
    DENIED_MOBILE_NOT_SUPPORTED(-16),
    DENIED_CANNOT_DISARM_ALARM_ZONE(-17),

    /**
     * -64 sits well apart from the consecutive denial codes, leaving room for new denials without
     * a clash.
     */
    DENIED_UNEXPECTED(-64);

    /**
     * Gives the human-readable message for each decision. Because this when is an expression, it
     * must cover every constant, so adding a constant without a message will not compile.
     * WITH_DUAL_AUTH and WITH_ESCORT read as still needing a further step, unlike the "Granted"
     * messages.
     */
    override fun toString(): String = when (this) {
        WITH_DUAL_AUTH -> "Second authentication required for access"
        WITH_ESCORT -> "Escort or further visitors required for access"
        GRANTED_WITH_PASSBACK -> "Granted: Shouldn't have passed back"
        GRANTED_WITH_COMPETENCIES -> "Granted: Competency warning"
        GRANTED -> "Granted"
        DENIED_ZONE -> "Denied: User does not have access to this zone"
        DENIED_ZONE_TIME -> "Denied: User does not have access to this zone at this time"
        DENIED_AUTH -> "Denied: Cardholder not recognised"
        DENIED_LOCKDOWN -> "Denied: User does not have access during lockdown"
        DENIED_LIFT -> "Denied: User does not have access to lift floor"
        DENIED_COMPETENCY -> "Denied: User is missing at least one competency"
        DENIED_COMPETENCIES -> "Denied: User is missing all competencies"
        DENIED_DUAL_AUTH -> "Denied: User is not part of the dual auth access group"
        DENIED_SECOND_DUAL_AUTH -> "Denied: Second dual auth user is not part of the access group"
        DENIED_NOT_ESCORT -> "Denied: User does not have the right to escort the visitor that attempted access"
        DENIED_TAILGATING_VISITORS -> "Denied: Multiple visitors are not supported with anti-tailgaiting enabled"
        DENIED_PASSBACK -> "Denied: Passback not allowed"
        DENIED_TAILGATING -> "Denied: User shouldn't have tailgaited"
        DENIED_DUAL_AUTH_REPEAT -> "Denied: Dual auth failed because the same mobile was used"
        DENIED_CHALLENGE -> "Denied: Challenge operator denied access"
        DENIED_MOBILE_NOT_SUPPORTED -> "Denied: Mobile not supported"
        DENIED_CANNOT_DISARM_ALARM_ZONE -> "Denied: User cannot disarm alarm zone"
        DENIED_UNEXPECTED -> "Denied: Unexpected"
    }
}
