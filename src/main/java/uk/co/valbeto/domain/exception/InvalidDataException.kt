/*
 * An Exception subclass that carries only a message, for data found invalid.
 */
package uk.co.valbeto.domain.exception

class InvalidDataException(
    message: String
) : Exception(message)
