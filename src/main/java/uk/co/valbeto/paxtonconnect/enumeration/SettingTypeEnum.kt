/*
 * Tells settings rows shown as a button from those shown as a switch.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class SettingTypeEnum {
    Button,
    Switch
}
