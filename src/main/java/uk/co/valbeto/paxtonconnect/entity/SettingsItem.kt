/*
 * Describes one settings row: type, title, optional action taking a Bundle, optional initial value
 * and a mutable enabled flag.
 */
package uk.co.valbeto.paxtonconnect.entity

import android.os.Bundle
import uk.co.valbeto.paxtonconnect.enumeration.SettingTypeEnum

class SettingsItem(
        val type: SettingTypeEnum,
        val title: String,
        val primaryAction: ((bundle: Bundle) -> Unit)?,
        val initialValue: Any? = null,
        var enabled: Boolean = true
)
