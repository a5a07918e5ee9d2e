/*
 * Binds the settings screen layout, holding typed references to its background image, its
 * RecyclerView and its custom toolbar. Both inflate overloads inflate activity_settings and hand
 * the root to bind. bind looks up the three children by ID in a fixed order and builds the
 * immutable binding only when all are present. Otherwise it throws an exception carrying the
 * resource name of the first missing ID.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;
import uk.co.valbeto.paxtonconnect.view.CustomActionBarView;

public final class ActivitySettingsBinding implements ViewBinding {
    @NonNull
    public final ImageView settingsImageBackground;

    @NonNull
    public final RecyclerView settingsRecyclerHolder;

    @NonNull
    public final CustomActionBarView settingsToolbar;

    @NonNull
    private final ConstraintLayout rootView;

    private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView settingsImageBackground, @NonNull RecyclerView settingsRecyclerHolder,
            @NonNull CustomActionBarView settingsToolbar) {
        this.rootView = rootView;
        this.settingsImageBackground = settingsImageBackground;
        this.settingsRecyclerHolder = settingsRecyclerHolder;
        this.settingsToolbar = settingsToolbar;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only, and attaching happens through addView when
        // requested, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup, so when a null result breaks out here the message
        // below names that view. For example, with settings_image_background present but
        // settings_recycler_holder absent, the error names settings_recycler_holder.
        missingId:
        {
            id = R.id.settings_image_background;
            ImageView settingsImageBackground = ViewBindings.findChildViewById(rootView, id);
            if (settingsImageBackground == null) {
                break missingId;
            }
            id = R.id.settings_recycler_holder;
            RecyclerView settingsRecyclerHolder = ViewBindings.findChildViewById(rootView, id);
            if (settingsRecyclerHolder == null) {
                break missingId;
            }
            id = R.id.settings_toolbar;
            CustomActionBarView settingsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (settingsToolbar == null) {
                break missingId;
            }
            // Reached only when all three lookups succeeded. The cast requires the root to be a
            // ConstraintLayout and throws ClassCastException otherwise.
            return new ActivitySettingsBinding((ConstraintLayout) rootView, settingsImageBackground, settingsRecyclerHolder, settingsToolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
