/*
 * Gives typed access to the site selector screen: a background image, two further images and a
 * CustomActionBarView toolbar, all found under a ConstraintLayout root. Both inflate methods hand
 * the inflated view to bind. bind finds the four children by id in order and builds the binding
 * through the private constructor, or throws naming the first id it could not find. The fields are
 * final, so a binding always refers to the same views it was built with.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;
import uk.co.valbeto.paxtonconnect.view.CustomActionBarView;

public final class ActivitySiteSelectorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView selectorImageBackground;

  @NonNull
  public final ImageView selectorImageNet2;

  @NonNull
  public final ImageView selectorImageP10;

  @NonNull
  public final CustomActionBarView selectorToolbar;

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private ActivitySiteSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView selectorImageBackground, @NonNull ImageView selectorImageNet2,
      @NonNull ImageView selectorImageP10, @NonNull CustomActionBarView selectorToolbar) {
    this.rootView = rootView;
    this.selectorImageBackground = selectorImageBackground;
    this.selectorImageNet2 = selectorImageNet2;
    this.selectorImageP10 = selectorImageP10;
    this.selectorToolbar = selectorToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySiteSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySiteSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attaching is done separately
    // below, so the returned root is the layout's own view, which bind casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_site_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySiteSelectorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups run in a fixed order of four. A layout lacking both selector_image_net2 and
    // selector_toolbar reports only selector_image_net2, since the jump happens at the first null.
    missingId: {
      id = R.id.selector_image_background;
      ImageView selectorImageBackground = ViewBindings.findChildViewById(rootView, id);
      if (selectorImageBackground == null) {
        break missingId;
      }

      id = R.id.selector_image_net2;
      ImageView selectorImageNet2 = ViewBindings.findChildViewById(rootView, id);
      if (selectorImageNet2 == null) {
        break missingId;
      }

      id = R.id.selector_image_p10;
      ImageView selectorImageP10 = ViewBindings.findChildViewById(rootView, id);
      if (selectorImageP10 == null) {
        break missingId;
      }

      id = R.id.selector_toolbar;
      CustomActionBarView selectorToolbar = ViewBindings.findChildViewById(rootView, id);
      if (selectorToolbar == null) {
        break missingId;
      }

      // The root is cast without a check. A root that is not a ConstraintLayout throws
      // ClassCastException here, and only after all four lookups have passed.
      return new ActivitySiteSelectorBinding((ConstraintLayout) rootView,
          selectorImageBackground, selectorImageNet2, selectorImageP10, selectorToolbar);
    }
    // Turns the failing id into its full resource name for the message, for example
    // uk.co.valbeto.paxtonconnect:id/selector_toolbar when the toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
