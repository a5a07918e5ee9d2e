/*
 * Binds the rename dialog layout, whose LinearLayout root holds a single EditText for the new
 * name. inflate creates the view and can attach it to a parent, then bind looks up the one child
 * by id and builds the binding, or throws with the missing id's resource name.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;

public final class DialogSiteRenameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText renamedialogInputName;

  /**
   * Private, so the EditText reference has always passed bind's null check.
   */
  private DialogSiteRenameBinding(@NonNull LinearLayout rootView,
      @NonNull EditText renamedialogInputName) {
    this.rootView = rootView;
    this.renamedialogInputName = renamedialogInputName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSiteRenameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSiteRenameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, so the method returns the dialog's own LinearLayout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_site_rename, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSiteRenameBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With a single lookup, the only id that can be reported is renamedialog_input_name.
    missingId: {
      id = R.id.renamedialog_input_name;
      EditText renamedialogInputName = ViewBindings.findChildViewById(rootView, id);
      if (renamedialogInputName == null) {
        break missingId;
      }

      // Unlike the screen bindings, the root is cast to LinearLayout. A view from another layout
      // fails either on the lookup above or on this cast.
      return new DialogSiteRenameBinding((LinearLayout) rootView, renamedialogInputName);
    }
    // Reached only when the input field is missing, so the message names
    // uk.co.valbeto.paxtonconnect:id/renamedialog_input_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
