/*
 * Keeps the app's saved sites and settings in one private SharedPreferences store and moves
 * settings over from an older store. Each site is saved as Gson JSON under the key site_<id>, and
 * a string set under site_id_list holds those keys, so getAllSites reads the set first and then
 * each key. Every write goes through apply, so it lands asynchronously. Saved passwords are each
 * site's accessToken, are kept only while biometrics is enabled, and are blanked whenever the
 * biometrics setting is written. Deleting a site sends a SiteUpdate notification through a
 * listener that unregisters itself once it fires.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.Date
import uk.co.valbeto.domain.enumeration.InternalNotificationTypeEnum
import uk.co.valbeto.domain.enumeration.SiteType
import uk.co.valbeto.domain.router.InternalNotificationManager
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.entity.Site
import uk.co.valbeto.paxtonconnect.enumeration.SortMenuEnum
import uk.co.valbeto.paxtonconnect.presenter.BiometricPresenter

object PreferencesInteractor {
    private val gson = Gson()
    /**
     * Only deleteSite registers this listener; it unregisters itself on the first change it sees.
     */
    private val dataUpdate = object: SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            InternalNotificationManager.notifyListeners(InternalNotificationTypeEnum.SiteUpdate)
            sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    private const val siteIdListKey = "site_id_list"
    private const val biometricsKey = "biometrics_enabled"
    private const val biometricsOfferedKey = "first_use_biometrics_offered"
    /**
     * {0} is replaced with the site id, so id 42 gives site_42; the id set stores these full keys,
     * not bare ids.
     */
    private const val siteKeyBase = "site_{0}"
    private const val sortKey = "site_list_sort"
    private const val languageCodeKey = "p10_language"
    private const val reviewPopupKey = "ReviewPopup"
    /**
     * retrieveReviewCounter returns this until a value is written, so the first increment stores
     * 20.
     */
    private const val defaultReviewCounterValue = 19

    fun createOrUpdateSite(ctx: Context, site: Site) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()

        // This also blanks the caller's Site object, not just the stored copy.
        if (!getBiometricsEnabled(ctx)) { site.accessToken = "" }
        // dateUsed is reset to now on every save, including the re-saves done by
        // clearSavedPasswords.
        site.dateUsed = Date().time

        val siteString = gson.toJson(site)
        val siteKey = siteKeyBase.replace("{0}", site.id)
        // addSiteId applies its own edit, separately from the site JSON written below.
        addSiteId(ctx, siteKey)
        editor.putString(siteKey, siteString)
        editor.apply()
    }

    fun deleteSite(ctx: Context, id: String) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        val siteKey = siteKeyBase.replace("{0}", id)
        removeSiteId(ctx, siteKey)
        editor.remove(siteKey)
        // It is registered just before apply, so a change from this deletion triggers a SiteUpdate
        // notification.
        preferences.registerOnSharedPreferenceChangeListener(dataUpdate)
        editor.apply()
    }

    private fun getSite(id: String, preferences: SharedPreferences): Site? {
        val siteString = preferences.getString(id, "")
        // A missing key gives null, which getAllSites drops.
        if (siteString.isNullOrEmpty()) { return null }

        return gson.fromJson(siteString, Site::class.java)
    }

    fun getAllSites(ctx: Context): List<Site> {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val ids = getSiteIds(ctx)
        // Ids with no stored JSON are skipped, and sites that are equal are merged by the set; the
        // order follows the stored string set, which has no defined order.
        val sites = ids.mapNotNull { id -> getSite(id, preferences) }.toCollection(mutableSetOf())
        return sites.toList()
    }

    private fun getSiteIds(ctx: Context): Set<String> {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        // The set is read and never changed here; addSiteId and removeSiteId build new sets with +
        // and -.
        return preferences.getStringSet(siteIdListKey, emptySet<String>()) as Set<String>
    }

    private fun addSiteId(ctx: Context, siteId: String) {
        val ids = getSiteIds(ctx)
        // A key already in the list needs no write.
        if (ids.contains(siteId)) { return }
        saveSiteIds(ctx, ids + siteId)
    }

    private fun removeSiteId(ctx: Context, siteId: String) {
        val ids = getSiteIds(ctx)
        if (!ids.contains(siteId)) { return }
        saveSiteIds(ctx, ids - siteId)
    }

    private fun saveSiteIds(ctx: Context, ids: Set<String>) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putStringSet(siteIdListKey, ids)
        editor.apply()
    }

    fun getBiometricsEnabled(ctx: Context): Boolean {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        return preferences.getBoolean(biometricsKey, false)
    }

    /**
     * Writing the setting in either direction blanks every saved password and removes the
     * biometric verification. The result is always true.
     */
    fun setBiometricsEnabled(ctx: Context, enabled: Boolean): Boolean {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(biometricsKey, enabled)
        editor.apply()
        clearSavedPasswords(ctx)
        BiometricPresenter.removeVerification()
        return true
    }

    fun getBiometricsOffered(ctx: Context): Boolean {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        return preferences.getBoolean(biometricsOfferedKey, false)
    }

    fun setBiometricsOffered(ctx: Context, offered: Boolean): Boolean {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(biometricsOfferedKey, offered)
        editor.apply()
        return true
    }

    fun clearSavedPasswords(ctx: Context) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        val sites = getAllSites(ctx)
        // Each site is saved again through createOrUpdateSite, which also stamps dateUsed with the
        // current time.
        sites.forEach {
            it.accessToken = ""
            createOrUpdateSite(ctx, it)
        }
        editor.apply()
    }

    fun retrieveSort(ctx: Context): SortMenuEnum {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        // The default is RecentlyAdded when nothing is stored. A stored name that is not a
        // SortMenuEnum constant makes valueOf throw IllegalArgumentException.
        val raw = preferences.getString(sortKey, null) ?: SortMenuEnum.RecentlyAdded.toString()
        return SortMenuEnum.valueOf(raw)
    }

    fun updateSort(ctx: Context, sort: SortMenuEnum) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(sortKey, sort.toString())
        editor.apply()
    }

    fun getP10Locale(ctx: Context): String {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        // The result is an empty string when no language code has been saved.
        return preferences.getString(languageCodeKey, "") ?: ""
    }

    fun setP10Locale(ctx: Context, locale: String) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(languageCodeKey, locale)
        editor.apply()
    }

    fun incrementReviewCounter(ctx: Context) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        // The value is read through retrieveReviewCounter, so an unset counter goes from 19 to 20.
        val newValue = retrieveReviewCounter(ctx) + 1
        val editor = preferences.edit()
        editor.putInt(reviewPopupKey, newValue)
        editor.apply()
    }

    fun resetReviewCounter(ctx: Context) {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // This writes 0 rather than the default 19, so after a reset the counter starts lower than
        // on first use.
        editor.putInt(reviewPopupKey, 0)
        editor.apply()
    }

    fun retrieveReviewCounter(ctx: Context): Int {
        val preferences = ctx.getSharedPreferences(ctx.getString(R.string.preference_store), Context.MODE_PRIVATE)
        return preferences.getInt(reviewPopupKey, defaultReviewCounterValue)
    }

    // Legacy transfer
    private const val legacyBiometricsEnabled = "BiometricsEnabled"
    private const val legacyKeyTemplate = "{id}FriendlyName"
    /**
     * {authority} and {id} are filled from the site to build the start of a nickname key in the
     * older store.
     */
    private const val p10BaseUrlTemplate = "https://{authority}/{id}"

    fun transferLegacyPreferences(ctx: Context) {
        val legacyPreferences = ctx.getSharedPreferences(ctx.getString(R.string.legacy_preference_store), Context.MODE_PRIVATE)
        setBiometricsOffered(ctx, true)
        // Biometrics is enabled only when the older store holds the exact string True. Either way,
        // setBiometricsEnabled blanks every saved password.
        setBiometricsEnabled(ctx, legacyPreferences.getString(legacyBiometricsEnabled, "") == "True")
    }

    fun clearLegacyPreferences(ctx: Context) {
        val legacyPreferences = ctx.getSharedPreferences(ctx.getString(R.string.legacy_preference_store), Context.MODE_PRIVATE)
        val editor = legacyPreferences.edit()
        editor.clear()
        editor.apply()
    }

    fun retrieveLegacyNickname(ctx: Context, site: Site): String? {
        val legacyPreferences = ctx.getSharedPreferences(ctx.getString(R.string.legacy_preference_store), Context.MODE_PRIVATE)
        val editor = legacyPreferences.edit()
        val key = when (site.type) {
            SiteType.Net2 -> legacyKeyTemplate.replace("{id}", site.id)
            SiteType.Valbeto10 -> {
                val baseUrl = p10BaseUrlTemplate
                    .replace("{authority}", site.authority)
                    .replace("{id}", site.id)
                legacyKeyTemplate.replace("{id}", baseUrl)
            }
        }
        val nickname = legacyPreferences.getString(key, "") ?: ""
        // A missing or empty nickname returns null and leaves the older store unchanged.
        if (nickname.isEmpty()) { return null }
        // A nickname that is found is removed, so it can be read back only once.
        editor.remove(key)
        editor.apply()
        return nickname
    }
}
