/*
 * Runs a WebSocket server bound to the loopback address, so only clients on the same device can
 * connect. Each new connection is sent "Test", and each non-null text message is logged and passed
 * to onMessageClosure, which the caller should set before clients start sending.
 */
package uk.co.valbeto.paxtonconnect.web

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import uk.co.valbeto.domain.exception.PortNotOpenedException

class CommunicationServer(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {

    /**
     * Defaults to a no-op, so messages that arrive before a caller assigns it are dropped.
     */
    var onMessageClosure: (String) -> Unit = { }

    private val tag = "CommsServer"
    private val lostConnectionTimeout = 60

    override fun start() {
        // Port 0 is rejected instead of letting the system pick a free port.
        if (port == 0) throw PortNotOpenedException("")
        super.start()
        Log.d(tag, "Server started on: ws://localhost:$port")
    }

    fun closeServer() {
        stop()
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        Log.d(tag, "Connection opened")
        conn?.send("Test")
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        Log.d(tag, "Connection closed")
    }

    override fun onMessage(conn: WebSocket?, message: String?) {
        Log.d(tag, message ?: "Message could not be extracted")
        message?.let { onMessageClosure(it) }
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
        ex?.let { Log.d(tag, ex.localizedMessage ?: "Unknown error") }
    }

    override fun onStart() {
        connectionLostTimeout = lostConnectionTimeout
        Log.d(tag, "On start called")
    }
}
