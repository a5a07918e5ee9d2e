/*
 * Base activity that fills in a CustomActionBarView from optional values and shows or hides the
 * soft keyboard for whichever view currently has focus.
 */
package uk.co.valbeto.paxtonconnect.view

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import uk.co.valbeto.paxtonconnect.enumeration.NavMenuItemEnum

open class BaseActivity : AppCompatActivity() {
    //region public methods

    fun setupToolbar(
        toolbar: CustomActionBarView,
        title: String?,
        backButtonClosure: (() -> Unit)?,
        menuItemClosure: ((NavMenuItemEnum) -> Unit)?
    ) {
        // A null back closure leaves the back button's visibility and handler as they were; it
        // does not hide the button.
        backButtonClosure?.let {
            toolbar.backButtonShown = true
            toolbar.backButtonClicked = backButtonClosure
        }

        // either title OR logo
        toolbar.logoShown = title.isNullOrEmpty()
        // A null title keeps any earlier title text, while an empty title clears and hides it as
        // the logo appears.
        if (title != null) {
            toolbar.title = title
        }

        menuItemClosure?.let {
            toolbar.menuActionShown = true
            toolbar.onMenuItemSelected = menuItemClosure
        }
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a focused view there is no window token or target view, so no request is sent.
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }
    }
    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (currentFocus != null) {
            imm.showSoftInput(currentFocus, 0)
        }
    }

    //endregion public methods
}
