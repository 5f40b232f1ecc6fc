/*
 * Each value picks the camera-off message and button label.
 */
package com.mellarel.security.commandcentremobile.cardholders

enum class CameraDisabledReason {
  DeniedPermission, Paused
}
