/*
 * Enumerates the navigation menu choices: add site, settings and edit.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class NavMenuItemEnum {
    AddSite,
    Settings,
    Edit
}
