/*
 * Binds one site list row: an ImageView, a CheckBox and a TextView under a ConstraintLayout root.
 * A row comes either from inflate, which may take a parent for layout params and optionally attach
 * to it, or from bind on a view that is already inflated. bind checks the three ids in field order
 * and returns the binding only when all are found; otherwise it throws with the resource name of
 * the first id that failed. The binding adds no state of its own beyond the three view references
 * and the root.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;

public final class SiteListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView siteitemImageLogo;

  /**
   * Typed as CheckBox, so the view with this id must be a CheckBox or a subclass, or bind throws
   * ClassCastException.
   */
  @NonNull
  public final CheckBox siteitemRadioSelect;

  @NonNull
  public final TextView siteitemTextSiteId;

  /**
   * Private, so each argument has passed bind's null checks before it is stored.
   */
  private SiteListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView siteitemImageLogo, @NonNull CheckBox siteitemRadioSelect,
      @NonNull TextView siteitemTextSiteId) {
    this.rootView = rootView;
    this.siteitemImageLogo = siteitemImageLogo;
    this.siteitemRadioSelect = siteitemRadioSelect;
    this.siteitemTextSiteId = siteitemTextSiteId;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SiteListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SiteListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned root is the row itself rather than the parent.
    // Any attaching happens in the next step only when attachToParent is true.
    View root = inflater.inflate(R.layout.site_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SiteListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The three lookups run in field order. A row lacking both the logo and the text reports
    // siteitem_image_logo, because the block is left at the first null.
    missingId: {
      id = R.id.siteitem_image_logo;
      ImageView siteitemImageLogo = ViewBindings.findChildViewById(rootView, id);
      if (siteitemImageLogo == null) {
        break missingId;
      }

      id = R.id.siteitem_radio_select;
      CheckBox siteitemRadioSelect = ViewBindings.findChildViewById(rootView, id);
      if (siteitemRadioSelect == null) {
        break missingId;
      }

      // Resource names are case-sensitive, so the layout must use this id with exactly this mixed
      // case for the lookup to find the view.
      id = R.id.siteitem_text_siteId;
      TextView siteitemTextSiteId = ViewBindings.findChildViewById(rootView, id);
      if (siteitemTextSiteId == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout without a check. A row layout with another root class
      // throws ClassCastException here, after all three lookups have passed.
      return new SiteListItemBinding((ConstraintLayout) rootView, siteitemImageLogo,
          siteitemRadioSelect, siteitemTextSiteId);
    }
    // Names the first missing id in full, for example
    // uk.co.valbeto.paxtonconnect:id/siteitem_radio_select when the check box is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
