/*
 * Lets an implementer react when the server connection type changes.
 */
package com.mellarel.security.commandcentremobile.login

interface ServerConnectionDetailsDelegate {
    fun onConnectionTypeChanged(connectionType: ServerConnectionType)
}
