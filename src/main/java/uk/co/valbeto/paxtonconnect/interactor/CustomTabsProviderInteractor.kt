/*
 * Finds which installed browser package should host Custom Tabs. It resolves every activity that
 * can open a sample http URL and keeps those whose package also exposes the Custom Tabs service.
 * It then picks one by a fixed preference order, or returns null if none fits.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.content.Context
import android.content.Intent
import android.net.Uri

object CustomTabsProviderInteractor {

    private const val LOCAL_PACKAGE = "com.google.android.apps.chrome"
    private const val STABLE_PACKAGE = "com.android.chrome"
    private const val BETA_PACKAGE = "com.chrome.beta"
    private const val DEV_PACKAGE = "com.chrome.dev"

    fun getPackageName(context: Context): String? {
        var packageName: String? = null

        // This URL only probes for apps that handle web links and is never opened.
        val url = "http://www.test-url.com"
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        val pm = context.packageManager

        // Get all apps that can handle VIEW intents.
        val resolvedActivityList = pm.queryIntentActivities(activityIntent, 0)
        val packagesSupportingCustomTabs = ArrayList<String>()
        for (info in resolvedActivityList) {
            val serviceIntent = Intent()
            serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
            serviceIntent.setPackage(info.activityInfo.packageName)
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }

        when {
            // A single supporting package wins even if it matches none of the constants. With
            // several packages, for example the stable one plus another, the stable constant is
            // returned. If none of the constants is present, or nothing supports the service, the
            // result is null.
            packagesSupportingCustomTabs.size == 1 -> {
                packageName = packagesSupportingCustomTabs[0]
            }
            packagesSupportingCustomTabs.contains(STABLE_PACKAGE) ->
                return STABLE_PACKAGE
            packagesSupportingCustomTabs.contains(BETA_PACKAGE) ->
                return BETA_PACKAGE
            packagesSupportingCustomTabs.contains(DEV_PACKAGE) ->
                return DEV_PACKAGE
            packagesSupportingCustomTabs.contains(LOCAL_PACKAGE) -> packageName = LOCAL_PACKAGE
        }

        return packageName

    }

}
