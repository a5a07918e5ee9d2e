/*
 * Binds the site screen layout, whose only required child is a WebView. The inflate overloads
 * inflate activity_site and pass the root to bind. bind needs no labeled block because it makes a
 * single lookup: if siteview_webview is absent it throws naming that ID, and otherwise it wraps
 * the ConstraintLayout root and the WebView.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;

public final class ActivitySiteBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final WebView siteviewWebview;

    private ActivitySiteBinding(@NonNull ConstraintLayout rootView, @NonNull WebView siteviewWebview) {
        this.rootView = rootView;
        this.siteviewWebview = siteviewWebview;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySiteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true requires a non-null parent because addView is called on it, while
        // the inflater itself never attaches the view.
        View root = inflater.inflate(R.layout.activity_site, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySiteBinding bind(@NonNull View rootView) {
        int id = R.id.siteview_webview;
        WebView siteviewWebview = ViewBindings.findChildViewById(rootView, id);
        if (siteviewWebview == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast throws ClassCastException if the root is not a ConstraintLayout.
        return new ActivitySiteBinding((ConstraintLayout) rootView, siteviewWebview);
    }
}
