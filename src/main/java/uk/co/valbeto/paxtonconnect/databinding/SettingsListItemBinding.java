/*
 * Binds one settings list row: a LinearLayout root holding a title TextView and an appcompat
 * SwitchCompat. Each row is created through inflate, usually with a parent so the row gets that
 * container's layout params, or from an existing view through bind. bind finds both children by
 * id, the switch first, and throws with the first missing id's resource name. The fields are
 * final, so each binding stays tied to the row it was built from.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;

public final class SettingsListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup result is assigned to SwitchCompat, so the layout's view with this id must be that
   * class or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final SwitchCompat settingitemControlSwitch;

  @NonNull
  public final TextView settingitemTextTitle;

  /**
   * Private, so both references have passed bind's null checks before they are stored.
   */
  private SettingsListItemBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat settingitemControlSwitch, @NonNull TextView settingitemTextTitle) {
    this.rootView = rootView;
    this.settingitemControlSwitch = settingitemControlSwitch;
    this.settingitemTextTitle = settingitemTextTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the row layout params suited to that
    // parent. attachToParent then decides whether the row is added immediately.
    View root = inflater.inflate(R.layout.settings_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The switch is looked up before the title, so a row missing both reports
    // settingitem_control_switch.
    missingId: {
      id = R.id.settingitem_control_switch;
      SwitchCompat settingitemControlSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingitemControlSwitch == null) {
        break missingId;
      }

      id = R.id.settingitem_text_title;
      TextView settingitemTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingitemTextTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout without a check. A row whose root is another class throws
      // ClassCastException after both lookups succeed.
      return new SettingsListItemBinding((LinearLayout) rootView, settingitemControlSwitch,
          settingitemTextTitle);
    }
    // id holds whichever of the two lookups failed first, turned into a full name such as
    // uk.co.valbeto.paxtonconnect:id/settingitem_text_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
