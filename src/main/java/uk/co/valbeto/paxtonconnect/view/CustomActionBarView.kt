/*
 * Toolbar view whose property setters change child view visibility and click handlers through a
 * view binding inflated in the constructor. The back and menu buttons call closures set from
 * outside, for example by setupToolbar. Each tap on the menu button builds a popup that maps item
 * IDs to NavMenuItemEnum values.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuInflater
import android.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import uk.co.valbeto.paxtonconnect.R
import uk.co.valbeto.paxtonconnect.databinding.CustomActionBarBinding
import uk.co.valbeto.paxtonconnect.enumeration.NavMenuItemEnum

class CustomActionBarView : ConstraintLayout {
    //region fields

    var backButtonShown = false; set(value) {
        // Property initialisers skip custom setters, so the starting false does not hide the
        // button; the layout's own visibility applies until the first assignment.
        field = value
        viewBinding.customtoolbarButtonBack.isVisible = value
    }
    var logoShown = false; set(value) {
        field = value
        viewBinding.customtoolbarImageLogo.isVisible = value
    }
    var menuActionShown = false; set(value) {
        field = value
        viewBinding.customtoolbarButtonMenu.isVisible = value
    }

    /**
     * The default no-op means a menu pick made before a closure is set is still reported as
     * handled but does nothing.
     */
    var onMenuItemSelected: ((NavMenuItemEnum) -> Unit) = {}
    var backButtonClicked: (() -> Unit) = {}; set(value) {
        field = value
        // The listener reads the property when clicked rather than capturing value, so it always
        // calls the latest closure.
        viewBinding.customtoolbarButtonBack.setOnClickListener { backButtonClicked() }
    }

    /**
     * An empty title hides the text view instead of leaving a blank gap.
     */
    var title: String = ""; set(value) {
        field = value
        viewBinding.customtoolbarTextTitle.isVisible = value.isNotEmpty()
        viewBinding.customtoolbarTextTitle.text = value
    }

    private lateinit var viewBinding: CustomActionBarBinding
    //endregion fields

    //region constructors

    constructor(ctx : Context) : this(ctx, null) { }
    constructor(ctx : Context, attrs: AttributeSet?) : this(ctx, attrs, 0) { }
    constructor(ctx : Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        // This must run before any setter, because every setter uses viewBinding.
        viewBinding = CustomActionBarBinding.inflate(LayoutInflater.from(context), this, true)

        viewBinding.customtoolbarButtonMenu.setOnClickListener { v ->
            val popup = PopupMenu(ctx, viewBinding.customtoolbarButtonMenu)
            popup.setOnMenuItemClickListener {
                val navMenuItem : NavMenuItemEnum
                when(it.itemId) {
                    R.id.site_list_menu_settings -> {
                        navMenuItem = NavMenuItemEnum.Settings
                    }
                    R.id.site_list_context_menu_add_site -> {
                        navMenuItem = NavMenuItemEnum.AddSite
                    }
                    R.id.site_list_menu_edit -> {
                        navMenuItem = NavMenuItemEnum.Edit
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                // Only the three known IDs reach the closure and return true; any other ID returns
                // false, leaving the item unhandled.
                onMenuItemSelected(navMenuItem)
                return@setOnMenuItemClickListener true
            }
            val inflater : MenuInflater = popup.menuInflater
            inflater.inflate(R.menu.sitelist_menu_actionbar, popup.menu)
            popup.show()
        }
    }

    //endregion constructors
}
