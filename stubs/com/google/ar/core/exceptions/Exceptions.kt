// Stand-in for ARCore's exceptions (com.google.ar.core.exceptions).
package com.google.ar.core.exceptions

class CameraNotAvailableException(message: String? = null) : Exception(message)

/**
 * Extends Exception directly, not ARCore's UnavailableException.
 */
class UnavailableUserDeclinedInstallationException : Exception("The user declined to install ARCore")
