package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.paxtonconnect.entity.Site

/**
 * Legacy site details and credentials are stored in two separate locations
 * on the filesystem:
 * - A KeyStore file for site details and credentials
 * - Shared preferences for user site nicknames
 *
 * This interactor transfers any legacy data and deletes the original files,
 * so that Users do not have to reconfigure their connection.
 */
class DataTransferInteractor {
    private val storeName = "Xamarin.Social.Accounts"
    private val storePass = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()
    private val idKey = "__username__"
    private val userIdKey = "UserId"
    private val siteUrlKey = "SiteUrl"
    private val passwordKey = "Password"

    /**
     * Transfers and deletes legacy data.
     *
     * @param ctx The Context from which to access app private storage.
     *
     * @return true if the data transfer was successful, false otherwise.
     */
    fun transferLegacyData(ctx: Context): Boolean {
        // Make sure that there's legacy data to actually transfer
        if (!legacyDataRetrievable(ctx)) {
            return false
        }

        val storePath = retrieveStorePath(ctx)
        val storeFile = File(storePath)

        // Access KeyStore
        val keyStore = openKeyStore(storeFile) ?: return false
        val sharedPrefsEntries = retrieveKeyStoreData(keyStore)

        // Transfer legacy Shared Preferences
        PreferencesInteractor.transferLegacyPreferences(ctx)

        // Create Site objects and store them
        for (entry in sharedPrefsEntries) {
            val site = legacySiteStringToSite(entry) ?: continue
            val nickname = PreferencesInteractor.retrieveLegacyNickname(ctx, site)
            if (nickname != null) {
                site.nickname = nickname
            }

            PreferencesInteractor.createOrUpdateSite(ctx, site)
        }

        // Delete legacy Shared Preferences
        PreferencesInteractor.clearLegacyPreferences(ctx)

        // Delete legacy AccountStore
        try {
            storeFile.delete()
        } catch (exception: Exception) {
            Log.e("Transfer Interactor", exception.localizedMessage ?: "Failed to delete AccountStore")
            return true
        }
        return true
    }

    /**
     * Tells whether legacy storage can be accessed
     *
     * @param ctx The Context from which to access app private storage.
     *
     * @return true if retrieval is possible, false otherwise.
     */
    fun legacyDataRetrievable(ctx: Context): Boolean {
        try {
            val storePath = retrieveStorePath(ctx)
            val storeFile = File(storePath)
            return storeFile.exists()
        } catch (exception: Exception) { return false }
    }

    /**
     * Retrieves the path where the KeyStore resides
     *
     * @param ctx The Context from which to access app private storage.
     *
     * @return (String) The path to the AccountStore file.
     */
    private fun retrieveStorePath(ctx: Context): String {
        return "${ctx.filesDir.canonicalFile}/$storeName"
    }

    /**
     * Opens the local KeyStore file.
     *
     * @param file (File) The file to access.
     *
     * @return (KeyStore) The opened KeyStore file, or null if the operation failed.
     */
    private fun openKeyStore(file: File): KeyStore? {
        try {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            file.inputStream().use { ks.load(it, storePass) }
            return ks
        } catch (exception: Exception) {}

        return null
    }

    /**
     * Retrieves stored key data.
     *
     * @param ks (KeyStore) The KeyStore from which to extract data.
     *
     * @return (List<String>) The strings corresponding to sites from which to extract data.
     */
    private fun retrieveKeyStoreData(ks: KeyStore): List<String> {
        return Collections.list(ks.aliases())
            .filter { ks.isKeyEntry(it) }
            .map { ks.getKey(it, storePass).encoded.toString(Charsets.UTF_8) }
    }

    /**
     * Converts a site string to an instance of the Site class
     *
     * @param data (String) The site string
     *
     * @return (Site?)
     */
    fun legacySiteStringToSite(data: String): Site? {
        var userId = ""
        var username = ""
        var url = ""
        var password = ""

        // Each key and value is escaped on its own, so they are decoded only after splitting.
        val entryComponents = data.split("&")
        for (component in entryComponents) {
            val pair = component.split("=").map { URLDecoder.decode(it, "utf-8") }
            if (pair.size != 2) {
                return null

            }
            when (pair[0]) {
                idKey -> username = pair[1]
                userIdKey -> userId = pair[1]
                siteUrlKey -> url = pair[1]
                passwordKey -> password = pair[1]
            }
        }

        // Make sure that fields are not empty
        if (username.isEmpty()  || userId.isEmpty() || url.isEmpty() || password.isEmpty()) {
            return null
        }

        // Make sure that URL is valid
        val uri = Uri.parse(url)
        val domain = uri.authority ?: return null

        // Create Site object
        var siteType = SiteType.Net2
        if (domain.contains("accessportal.example")) {
            siteType = SiteType.Valbeto10
        }

        if (siteType == SiteType.Net2) {
            return Site(siteType, "hostedsites.example", username, userId, accessToken = "")
        }

        return Site(siteType, domain, uri.pathSegments[0], userId, accessToken = password)
    }
}
