/*
 * Shows a fixed list of SettingsItem rows in a RecyclerView, each row being a title plus an
 * optional switch. onCreateViewHolder inflates a row, and onBindViewHolder looks up the item by
 * position and hands the holder a binding for that row's own view. bind then resets the row,
 * styles it by item type and enabled state, and forwards title clicks or switch changes to the
 * item's primaryAction as a Bundle.
 */
package uk.co.valbeto.paxtonconnect.adapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import uk.co.valbeto.paxtonconnect.databinding.SettingsListItemBinding
import uk.co.valbeto.paxtonconnect.entity.SettingsItem
import uk.co.valbeto.paxtonconnect.enumeration.IntentKeyEnum
import uk.co.valbeto.paxtonconnect.enumeration.SettingTypeEnum

class SettingListAdapter(

    private val ctx: Context,
    private val settingsItems: List<SettingsItem>

) : RecyclerView.Adapter<SettingListAdapter.SettingsItemHolder>() {

    class SettingsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var settingsItem: SettingsItem? = null
        /**
         * Captured once from the layout's default title colours, so bind can restore them after a
         * Button row has turned its title blue.
         */
        private val titleColors = SettingsListItemBinding.bind(itemView).settingitemTextTitle.textColors

        fun bind(item: SettingsItem, viewBinding: SettingsListItemBinding) {

            settingsItem = item

            // A recycled row first drops the colour and switch of the item it showed before.
            viewBinding.settingitemTextTitle.setTextColor(titleColors)
            viewBinding.settingitemControlSwitch.visibility = View.GONE

            // Button rows act on title clicks and Switch rows show the switch and act on toggles,
            // while other types get no title or listener here.
            when (item.type) {

                SettingTypeEnum.Button -> {

                    viewBinding.settingitemTextTitle.setText(item.title)

                    // The action gets an empty Bundle, and with no primaryAction set a click does
                    // nothing.
                    viewBinding.settingitemTextTitle.setOnClickListener { _ ->

                        item.primaryAction?.invoke(Bundle())

                    }

                    // Only Button rows that have an action get a blue title; the others keep the
                    // default colours restored above.
                    if (item.primaryAction != null) {
                        viewBinding.settingitemTextTitle.setTextColor(Color.BLUE) //TODO:M Remove magic value.
                    }

                }

                SettingTypeEnum.Switch -> {

                    viewBinding.settingitemTextTitle.setText(item.title)
                    viewBinding.settingitemControlSwitch.visibility = View.VISIBLE

                    // A null or non-Boolean initialValue shows the switch unchecked. The listener of
                    // an earlier bind is dropped first, so setting it runs no action.
                    viewBinding.settingitemControlSwitch.setOnCheckedChangeListener(null)
                    viewBinding.settingitemControlSwitch.isChecked = item.initialValue as? Boolean ?: false

                    viewBinding.settingitemControlSwitch.setOnCheckedChangeListener { _, isChecked ->

                        val bundle = Bundle()
                        // The action reads the new state under the SwitchChecked key, for example
                        // true right after the user turns the switch on.
                        bundle.putBoolean(IntentKeyEnum.SwitchChecked.key, isChecked)

                        item.primaryAction?.invoke(bundle)

                    }

                }

                else -> { /* Unknown view binding type... */ }

            }

            // Runs for every type after the when, so a disabled row is drawn at half opacity and
            // its title and switch are disabled.
            viewBinding.root.setAlpha(if (item.enabled) 1F else 0.5F) //TODO:M Remove magic value.
            viewBinding.settingitemControlSwitch.isEnabled = item.enabled
            viewBinding.settingitemTextTitle.isEnabled = item.enabled

        }

    }

    /**
     * Holds only the binding of the row inflated most recently.
     */
    private lateinit var viewBinding: SettingsListItemBinding

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {

        // attachToRoot is false because RecyclerView adds the row itself, and the parent is still
        // passed so its layout params apply.
        viewBinding = SettingsListItemBinding.inflate(LayoutInflater.from(ctx), parent, false)
        return SettingsItemHolder(viewBinding.root)

    }

    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {

        val settingsItem = settingsItems[position]
        // Binding from holder.itemView ties the views to this holder's row, not to the last one
        // inflated and stored in viewBinding.
        holder.bind(settingsItem, SettingsListItemBinding.bind(holder.itemView))

    }

    override fun getItemCount(): Int {
        return settingsItems.size
    }

}
