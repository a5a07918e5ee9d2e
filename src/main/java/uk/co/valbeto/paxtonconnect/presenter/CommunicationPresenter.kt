package uk.co.valbeto.paxtonconnect.presenter

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.enumeration.MessageDirectionEnum
import uk.co.valbeto.domain.exception.PortNotOpenedException
import uk.co.valbeto.domain.interactor.PortScanner
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.entity.CommunicationMessage
import uk.co.valbeto.paxtonconnect.enumeration.CommunicationMethodEnum
import uk.co.valbeto.paxtonconnect.interactor.PdfInteractor
import uk.co.valbeto.paxtonconnect.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonconnect.router.AppRouter
import uk.co.valbeto.paxtonconnect.web.CommunicationServer

class CommunicationPresenter(private val ctx: Context) {
    private val tag = this.javaClass.simpleName

    private val gson = Gson()

    private var server = CommunicationServer(0)

    private val reportFilename = "Report.pdf"
    private val helpPageFilename = "Help.pdf"

    /**
     * Attempts to start internal server.  This may fail (returns a boolean to represent
     * success status).
     *
     * @returns Status of the internal server, if started ie successful
     */
    fun startServer(): Boolean {
        var port = 0

        while(port == 0) {
            try {
                port = PortScanner.getEmptyPort()
            } catch(e: Exception) {
                Log.e(tag, e.localizedMessage ?: "Could not extract error")
            }
        }

        this.server = CommunicationServer(port)

        // Set closure to handle communication messages sent from web
        this.server.onMessageClosure = {
            this.handleMessage(it)
        }

        try {
            this.server.start()
        } catch (exception: PortNotOpenedException) {
            Log.e(tag, "Port could not be opened - server failed to start")
            return false
        }
        return true
    }

    /**
     * Closes the internal server
     */
    fun destroy() {
        this.server.closeServer()
    }

    /**
     * Accepts a message, which is extracted and handled.
     *
     * @param message Message received by the internal server
     */
    private fun handleMessage(message: String?) {
        if (message == null)
            return

        val convertedMessage = this.extractMessage(message) ?: return

        when (convertedMessage.command) {
            CommunicationMethodEnum.CreatePdf -> {
                InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.AppBackgroundedByUi)
                this.showPdf(convertedMessage)
            }
            CommunicationMethodEnum.OpenHelp -> {
                InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.AppBackgroundedByUi)
                this.showPdf(convertedMessage)
            }
            CommunicationMethodEnum.Logout -> {
                InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.Logout)
            }
            CommunicationMethodEnum.UpdateP10Locale -> {
                val locale = convertedMessage.data as? String
                if (locale != null) {
                    PreferencesInteractor.setP10Locale(this.ctx, locale)
                } else {
                    return
                }
            }
            else -> {}
        }
    }

    /**
     * Generates a PDF from the communication message and displays it to the user.
     *
     * @param message Object containing message info from UI
     */
    private fun showPdf(message: CommunicationMessage) {
        // Start new non-UI thread
        Thread {
            var reportPath: String

            if (message.command == CommunicationMethodEnum.OpenHelp){
                reportPath = "${this.ctx.filesDir.absolutePath}/${this.helpPageFilename}"

                URL(message.data.toString()).openStream().use { input ->
                    FileOutputStream(File(reportPath)).use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                reportPath = PdfInteractor.generatePdfFromBase64(this.ctx, message.data.toString(), this.reportFilename)
            }

            AppRouter.displayPdf(this.ctx, reportPath)
        }.apply {
            // A failed download or a bad report is logged; left uncaught it would end the app.
            setUncaughtExceptionHandler { _, exception -> Log.e(tag, exception.localizedMessage ?: "Could not extract error") }
        }.start()
    }

    /**
     * Extracts the [CommunicationMessage] object from a passed in JSON String
     *
     * @param message A String JSON representation of a [CommunicationMessage]
     *
     * @returns If valid, the [CommunicationMessage], otherwise returns null
     */
    fun extractMessage(message: String): CommunicationMessage? {
        val convertedMessage: CommunicationMessage

        try {
            convertedMessage = this.gson.fromJson(message, CommunicationMessage::class.java)
        } catch(exception: Exception) {
            return null
        }

        var hasData: Boolean

        when (convertedMessage?.command) {
            CommunicationMethodEnum.CreatePdf -> {
                hasData = (convertedMessage?.data != null)
            }
            CommunicationMethodEnum.OpenHelp -> {
                hasData = (convertedMessage?.data != null)
            }
            else -> {
                hasData = true
            }
        }

        val isValid: Boolean = (hasData
                && convertedMessage?.command != CommunicationMethodEnum.Invalid
                && convertedMessage.direction != MessageDirectionEnum.Invalid)

        if (!isValid)
            return null

        return convertedMessage
    }
}
