/*
 * Lists the kinds of notification that InternalNotificationManager passes to its listeners.
 */
package uk.co.valbeto.domain.enumeration

enum class InternalNotificationTypeEnum {

    Logout,
    Login,
    LoginFailed,
    SiteUpdate,
    AppBackgroundedByUi

}
