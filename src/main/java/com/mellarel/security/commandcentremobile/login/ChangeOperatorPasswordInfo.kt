/*
 * Reads an operator's password policy from a server JSON object and turns it into a text block
 * listing the rules that apply. The constructor parses every field once into immutable values, and
 * derives the "enforced" flags from counts where the JSON gives a number. getPasswordRestrictions
 * then joins a header and one line per enforced rule, in a fixed order, with each line ending in a
 * newline. When no rule is enforced it returns an empty string rather than a lone header.
 */
package com.mellarel.security.commandcentremobile.login

import android.content.res.Resources

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONObject
import org.slf4j.LoggerFactory

class ChangeOperatorPasswordInfo(json: JSONObject) {
    private val mUpdatePasswordURL: URL?
    private val mMinimumPasswordLength: Int
    private val mMinimumPasswordLengthEnforced: Boolean
    private val mMixedCasePasswordEnforced: Boolean
    private val mAlphaNumericPasswordEnforced: Boolean
    private val mComplexPasswordsEnforced: Boolean
    private val mComplexPasswordGroups: Int?
    private val mPasswordsRemembered: Int
    private val mPasswordHistoryEnforced: Boolean
    private val mRestrictPatternsInPasswords: Boolean

    init {
        Util.ParameterAssert(json)
        // A missing updatePassword object or href yields null. An href that URL cannot parse is
        // logged and also yields null, so construction does not fail on a bad link.
        mUpdatePasswordURL = try {
            json.optJSONObject("updatePassword")?.let {
                it.optStringNullable("href")?.let { url ->
                    URL(url)
                }
            }
        } catch (e: MalformedURLException) {
            LOG.error("Can't parse updatePassword URL", e)
            null
        }
        // A missing or non-numeric length falls back to 0, which counts as not enforced. A value
        // of 8 turns the rule on with a length of 8.
        mMinimumPasswordLength = json.optInt("minimumPasswordLength", 0)
        mMinimumPasswordLengthEnforced = mMinimumPasswordLength > 0
        // optBoolean without a default gives false when the key is absent.
        mMixedCasePasswordEnforced = json.optBoolean("mixedCasePasswords")
        mAlphaNumericPasswordEnforced = json.optBoolean("alphaNumericPasswords")
        mComplexPasswordsEnforced = json.optBoolean("complexPasswords")
        // optInt gives 0 when the key is absent, and 0 later selects the three-group wording.
        mComplexPasswordGroups = json.optInt("complexPasswordGroups")
        mPasswordsRemembered = json.optInt("passwordsRemembered")
        // Remembering any previous passwords (a count above 0) turns on the history rule.
        mPasswordHistoryEnforced = mPasswordsRemembered > 0
        mRestrictPatternsInPasswords = json.optBoolean("restrictPatternsInPassword")
    }

    /**
     * True if at least one rule would produce a line; it decides whether the header is shown at
     * all.
     */
    private val anyPasswordRestrictions: Boolean
        get() = mMinimumPasswordLengthEnforced
                || mMixedCasePasswordEnforced
                || mAlphaNumericPasswordEnforced
                || mPasswordHistoryEnforced
                || mComplexPasswordsEnforced
                || mRestrictPatternsInPasswords

    /**
     * For example, a minimum length of 8 plus mixed case alone gives the header, then the
     * 8-character plural line, then the mixed-case line, each followed by "\n".
     */
    fun getPasswordRestrictions(resources: Resources): String {
        return if (anyPasswordRestrictions) {
            val rules = listOf(
                    resources.getString(R.string.change_password_rules_header) + "\n",
                    minimumPasswordLengthRule(resources),
                    mixedCasePasswordRule(resources),
                    alphaNumPasswordRule(resources),
                    expiredPasswordsRule(resources),
                    complexPasswordRule(resources),
                    restrictPatternsInPasswordsRule(resources)
            )

            rules.joinToString("")
        } else {
            ""
        }
    }

    private fun minimumPasswordLengthRule(resources: Resources): String {
        return if (mMinimumPasswordLengthEnforced) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            resources.getQuantityString(R.plurals.change_password_rules_at_least_n_characters, mMinimumPasswordLength, mMinimumPasswordLength) + "\n"
        } else {
            ""
        }
    }

    private fun mixedCasePasswordRule(resources: Resources): String {
        return if (mMixedCasePasswordEnforced) resources.getString(R.string.change_password_rules_upper_and_lower_case) + "\n" else ""
    }

    private fun alphaNumPasswordRule(resources: Resources): String {
        return if (mAlphaNumericPasswordEnforced) resources.getString(R.string.change_password_rules_letters_and_numbers) + "\n" else ""
    }

    private fun expiredPasswordsRule(resources: Resources): String {
        return if (mPasswordHistoryEnforced) resources.getQuantityString(R.plurals.change_password_rules_different_from_last_n, mPasswordsRemembered, mPasswordsRemembered) + "\n" else ""
    }

    private fun complexPasswordRule(resources: Resources): String {
        return if (mComplexPasswordsEnforced) {
            // Exactly 4 groups selects the "all" wording. Any other value, including 0 from a
            // missing key, selects the "three" wording.
            if (mComplexPasswordGroups?.equals(4) == true) {
                resources.getString(R.string.change_password_rules_complex_restrictions_all) + "\n"
            } else {
                resources.getString(R.string.change_password_rules_complex_restrictions_three) + "\n"
            }
        } else {
            ""
        }
    }

    private fun restrictPatternsInPasswordsRule(resources: Resources): String {
        return if (mRestrictPatternsInPasswords) resources.getString(R.string.change_password_rules_restrict_patterns_in_passwords) + "\n" else ""
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChangeOperatorPasswordInfo::class.java)
    }
}
