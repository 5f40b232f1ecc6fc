package com.mellarel.security.commandcentremobile.mainMenu

import com.mellarel.security.commandcentremobile.R

/** Lists the open source libraries the app uses and their licences. */
class LicencesActivity : TextScreenActivity(R.layout.activity_licences, R.string.diagnostics_open_source_licences)
