/*
 * Signals that the server's tagboard revision outgrew the loaded configuration.
 */
package com.mellarel.security.commandcentremobile.items

class TagboardConfigurationChangedError: Throwable()
