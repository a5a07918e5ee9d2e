/*
 * An Exception carrying a message, which PortScanner throws when no free port is found.
 */
package uk.co.valbeto.domain.exception

class PortNotOpenedException(
    message: String
) : Exception(message)
