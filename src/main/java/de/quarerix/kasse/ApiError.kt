/*
 * Failure with message, HTTP status and a server-given retry hint.
 */
package de.quarerix.kasse

class ApiError(message: String, val status: Int, val retry: Boolean = false) : Exception(message)
