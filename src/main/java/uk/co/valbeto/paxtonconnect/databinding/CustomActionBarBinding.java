/*
 * Binds the custom action bar layout: a back button, a menu button, a logo image and a title text
 * under a ConstraintLayout root. Code that needs a new bar calls one of the inflate methods, and
 * code holding an inflated bar calls bind directly. Either way, bind looks up the four views by id
 * and returns a binding only if all of them are present; otherwise it throws with the missing
 * view's resource name. The binding only holds references, so changes made through its fields act
 * on the live views.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;

public final class CustomActionBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton customtoolbarButtonBack;

  @NonNull
  public final ImageButton customtoolbarButtonMenu;

  @NonNull
  public final ImageView customtoolbarImageLogo;

  @NonNull
  public final TextView customtoolbarTextTitle;

  /**
   * Private, so a binding can only be built by bind after all four views are found.
   */
  private CustomActionBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton customtoolbarButtonBack, @NonNull ImageButton customtoolbarButtonMenu,
      @NonNull ImageView customtoolbarImageLogo, @NonNull TextView customtoolbarTextTitle) {
    this.rootView = rootView;
    this.customtoolbarButtonBack = customtoolbarButtonBack;
    this.customtoolbarButtonMenu = customtoolbarButtonMenu;
    this.customtoolbarImageLogo = customtoolbarImageLogo;
    this.customtoolbarTextTitle = customtoolbarTextTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since the view is added to it after inflation.
   * The single-argument form passes null and false.
   */
  @NonNull
  public static CustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the value returned is the bar's own ConstraintLayout root
    // that bind expects, not the parent.
    View root = inflater.inflate(R.layout.custom_action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomActionBarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The back button is checked first, so a layout missing every view reports
    // customtoolbar_button_back.
    missingId: {
      id = R.id.customtoolbar_button_back;
      ImageButton customtoolbarButtonBack = ViewBindings.findChildViewById(rootView, id);
      if (customtoolbarButtonBack == null) {
        break missingId;
      }

      id = R.id.customtoolbar_button_menu;
      ImageButton customtoolbarButtonMenu = ViewBindings.findChildViewById(rootView, id);
      if (customtoolbarButtonMenu == null) {
        break missingId;
      }

      id = R.id.customtoolbar_image_logo;
      ImageView customtoolbarImageLogo = ViewBindings.findChildViewById(rootView, id);
      if (customtoolbarImageLogo == null) {
        break missingId;
      }

      id = R.id.customtoolbar_text_title;
      TextView customtoolbarTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (customtoolbarTextTitle == null) {
        break missingId;
      }

      // The cast assumes the bar layout's root is a ConstraintLayout. Any other root class throws
      // ClassCastException here.
      return new CustomActionBarBinding((ConstraintLayout) rootView, customtoolbarButtonBack,
          customtoolbarButtonMenu, customtoolbarImageLogo, customtoolbarTextTitle);
    }
    // The message names the first missing id, for example
    // uk.co.valbeto.paxtonconnect:id/customtoolbar_text_title when only the title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
