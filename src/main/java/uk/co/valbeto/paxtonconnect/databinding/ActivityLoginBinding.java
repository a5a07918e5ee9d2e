/*
 * Binds the login screen's inflated layout to typed view references, so callers can reach each
 * input, image, button and the toolbar without repeated lookups. Callers either inflate the
 * activity_login layout through one of the inflate overloads, which both lead into bind, or pass
 * an existing root view straight to bind. bind resolves all fourteen required children by ID and
 * builds the binding only when every one is found. Otherwise it throws, naming the first missing
 * one. Every reference and the root are final and set once in the private constructor, so a
 * binding never changes after creation.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;
import uk.co.valbeto.paxtonconnect.view.CustomActionBarView;

public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    public final Button loginButtonLogin;

    @NonNull
    public final ImageButton loginButtonShowPassword;

    @NonNull
    public final ImageView loginImageBackground;

    @NonNull
    public final ImageView loginImageEmail;

    @NonNull
    public final ImageView loginImageNet2Logo;

    @NonNull
    public final ImageView loginImageNickname;

    @NonNull
    public final ImageView loginImageP10Logo;

    @NonNull
    public final ImageView loginImagePassword;

    @NonNull
    public final ImageView loginImageSiteUrl;

    @NonNull
    public final EditText loginInputEmail;

    @NonNull
    public final EditText loginInputNickname;

    @NonNull
    public final EditText loginInputPassword;

    @NonNull
    public final EditText loginInputSiteUrl;

    @NonNull
    public final CustomActionBarView loginToolbar;

    /**
     * Kept private and exposed only through getRoot, which returns it typed as ConstraintLayout
     * rather than plain View.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Private, so the only way to get a binding is through bind, which passes an argument here
     * only after confirming it was found and is non-null.
     */
    private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull Button loginButtonLogin,
            @NonNull ImageButton loginButtonShowPassword, @NonNull ImageView loginImageBackground,
            @NonNull ImageView loginImageEmail, @NonNull ImageView loginImageNet2Logo,
            @NonNull ImageView loginImageNickname, @NonNull ImageView loginImageP10Logo,
            @NonNull ImageView loginImagePassword, @NonNull ImageView loginImageSiteUrl, @NonNull EditText loginInputEmail,
            @NonNull EditText loginInputNickname, @NonNull EditText loginInputPassword, @NonNull EditText loginInputSiteUrl,
            @NonNull CustomActionBarView loginToolbar) {
        this.rootView = rootView;
        this.loginButtonLogin = loginButtonLogin;
        this.loginButtonShowPassword = loginButtonShowPassword;
        this.loginImageBackground = loginImageBackground;
        this.loginImageEmail = loginImageEmail;
        this.loginImageNet2Logo = loginImageNet2Logo;
        this.loginImageNickname = loginImageNickname;
        this.loginImageP10Logo = loginImageP10Logo;
        this.loginImagePassword = loginImagePassword;
        this.loginImageSiteUrl = loginImageSiteUrl;
        this.loginInputEmail = loginInputEmail;
        this.loginInputNickname = loginInputNickname;
        this.loginInputPassword = loginInputPassword;
        this.loginInputSiteUrl = loginInputSiteUrl;
        this.loginToolbar = loginToolbar;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent, so the inflated root gets no parent layout params and
        // is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater use the parent for layout
        // params while leaving attachment to the explicit addView below. attachToParent true
        // therefore requires a non-null parent, since addView is called on it.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after a break it still holds the ID of the
        // lookup that failed.
        int id;
        // Each lookup sets id first, then breaks out of this block on a null result, so reaching
        // the return inside means all views were found. Lookups run top to bottom, so when several
        // views are absent the error names the first in this order. For example, a layout lacking
        // both login_input_email and login_toolbar reports login_input_email.
        missingId:
        {
            id = R.id.login_button_login;
            Button loginButtonLogin = ViewBindings.findChildViewById(rootView, id);
            if (loginButtonLogin == null) {
                break missingId;
            }
            id = R.id.login_button_show_password;
            ImageButton loginButtonShowPassword = ViewBindings.findChildViewById(rootView, id);
            if (loginButtonShowPassword == null) {
                break missingId;
            }
            id = R.id.login_image_background;
            ImageView loginImageBackground = ViewBindings.findChildViewById(rootView, id);
            if (loginImageBackground == null) {
                break missingId;
            }
            id = R.id.login_image_email;
            ImageView loginImageEmail = ViewBindings.findChildViewById(rootView, id);
            if (loginImageEmail == null) {
                break missingId;
            }
            id = R.id.login_image_net2Logo;
            ImageView loginImageNet2Logo = ViewBindings.findChildViewById(rootView, id);
            if (loginImageNet2Logo == null) {
                break missingId;
            }
            id = R.id.login_image_nickname;
            ImageView loginImageNickname = ViewBindings.findChildViewById(rootView, id);
            if (loginImageNickname == null) {
                break missingId;
            }
            id = R.id.login_image_p10Logo;
            ImageView loginImageP10Logo = ViewBindings.findChildViewById(rootView, id);
            if (loginImageP10Logo == null) {
                break missingId;
            }
            id = R.id.login_image_password;
            ImageView loginImagePassword = ViewBindings.findChildViewById(rootView, id);
            if (loginImagePassword == null) {
                break missingId;
            }
            id = R.id.login_image_siteUrl;
            ImageView loginImageSiteUrl = ViewBindings.findChildViewById(rootView, id);
            if (loginImageSiteUrl == null) {
                break missingId;
            }
            id = R.id.login_input_email;
            EditText loginInputEmail = ViewBindings.findChildViewById(rootView, id);
            if (loginInputEmail == null) {
                break missingId;
            }
            id = R.id.login_input_nickname;
            EditText loginInputNickname = ViewBindings.findChildViewById(rootView, id);
            if (loginInputNickname == null) {
                break missingId;
            }
            id = R.id.login_input_password;
            EditText loginInputPassword = ViewBindings.findChildViewById(rootView, id);
            if (loginInputPassword == null) {
                break missingId;
            }
            id = R.id.login_input_siteUrl;
            EditText loginInputSiteUrl = ViewBindings.findChildViewById(rootView, id);
            if (loginInputSiteUrl == null) {
                break missingId;
            }
            id = R.id.login_toolbar;
            CustomActionBarView loginToolbar = ViewBindings.findChildViewById(rootView, id);
            if (loginToolbar == null) {
                break missingId;
            }
            // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when
            // every child was found.
            return new ActivityLoginBinding((ConstraintLayout) rootView, loginButtonLogin, loginButtonShowPassword, loginImageBackground, loginImageEmail, loginImageNet2Logo, loginImageNickname, loginImageP10Logo, loginImagePassword, loginImageSiteUrl, loginInputEmail, loginInputNickname, loginInputPassword, loginInputSiteUrl, loginToolbar);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the exception
        // message shows a readable view name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
