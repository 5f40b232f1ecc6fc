package com.mellarel.security.commandcentremobile.mainMenu

import com.mellarel.security.commandcentremobile.R

/** Shows the privacy policy text. */
class PrivacyPolicyActivity : TextScreenActivity(R.layout.activity_privacy_policy, R.string.diagnostics_privacy_policy)
