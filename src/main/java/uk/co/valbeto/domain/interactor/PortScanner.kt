/*
 * Finds a free local TCP port by letting the system bind one, then returns its number. It also
 * keeps that number in lastPort, and it throws PortNotOpenedException when no port is obtained.
 */
package uk.co.valbeto.domain.interactor

import java.io.IOException
import java.net.ServerSocket

import uk.co.valbeto.domain.exception.PortNotOpenedException

object PortScanner {

    var lastPort: Int = 0

    fun getEmptyPort(): Int {

        // Stays 0 if opening the socket throws, and the check below turns that 0 into an
        // exception.
        var port = 0

        try {

            // Binding to port 0 lets the system pick a free port.
            ServerSocket(0).use { s ->
                s.reuseAddress = true
                port = s.localPort
            }

        } catch (ex: IOException) {
            //continue
        }

        if (port <= 0) {
            throw PortNotOpenedException("Could not find a free port")
        }

        // Only set on success, so a failed call leaves the previous value.
        lastPort = port

        return port

    }

}
