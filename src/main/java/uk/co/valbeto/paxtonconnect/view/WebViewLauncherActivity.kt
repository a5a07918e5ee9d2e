/*
 * Opens the URI from the launchUri extra as a Trusted Web Activity through TwaLauncher, and
 * finishes at once if the extra is missing. Each launcher it creates is kept in a list so that
 * onDestroy can destroy all of them. A Custom Tabs service connection is also defined; once
 * connected, it opens a session and starts the intent built from that session. onDestroy unbinds
 * this connection only while serviceBound is true.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

import com.google.androidbrowserhelper.trusted.TwaLauncher

import uk.co.valbeto.paxtonconnect.R

class WebViewLauncherActivity : AppCompatActivity() {
    private var serviceBound = false
    /**
     * Holds every launcher started by this activity so that each one is destroyed with it.
     */
    private val launchers: MutableList<TwaLauncher> = ArrayList()

    private lateinit var builder: TrustedWebActivityIntentBuilder

    /**
     * Connection to the Custom Tabs service; starts the trusted web activity once connected.
     */
    private val customTabsServiceConnection: CustomTabsServiceConnection =
        object : CustomTabsServiceConnection() {
            var mSession: CustomTabsSession? = null
            // Session id passed to newSession.
            private val SESSION_ID = 45

            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // newSession can return null; a null session is reported with a long toast.
                mSession = client.newSession(null, SESSION_ID)

                if (mSession == null) {
                    Toast
                        .makeText(
                            this@WebViewLauncherActivity,
                            getString(R.string.web_launcher_session_failed_toast),
                            Toast.LENGTH_LONG
                        )
                        .show()
                }
                startActivity(builder.build(mSession!!).intent)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Drops the session when the service disconnects.
                mSession = null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_site)

        // A missing extra finishes the activity and returns before anything launches.
        val uri: String = intent.getStringExtra("launchUri") ?: run {
            finish()
            return
        }
        launch(Uri.parse(uri))
    }

    private fun launch(uri: Uri) {
        val twaLauncher = TwaLauncher(this)
        twaLauncher.launch(uri)
        launchers.add(twaLauncher)
    }

    override fun onDestroy() {
        super.onDestroy()

        for (twaLauncher in launchers) {
            twaLauncher.destroy()
        }

        // Unbinds only while the flag marks the connection as bound, then clears the flag so the
        // connection is not unbound twice.
        if (serviceBound) {
            unbindService(customTabsServiceConnection)
            serviceBound = false
        }
    }
}
