/*
 * Wraps the inflated site list screen, giving typed, non-null access to twenty-five public view
 * fields plus the root, where one of those fields, sitelistLayoutBase, is the root itself. Callers
 * either inflate the layout through one of the two inflate methods or pass an already inflated
 * view to bind. Both paths end in bind, which looks up every view by id in a fixed order and hands
 * the results to the private constructor. A missing id stops construction, so a binding that
 * exists has every field set. The fields are final and set once, so the binding keeps no state
 * beyond these view references.
 */
package uk.co.valbeto.paxtonconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.valbeto.paxtonconnect.R;
import uk.co.valbeto.paxtonconnect.view.CustomActionBarView;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing this
 * concrete layout class.
 */
public final class ActivitySiteListBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. It holds the same object as sitelistLayoutBase,
   * because bind passes the one root view for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button sitelistButtonAddSite;

  @NonNull
  public final ImageButton sitelistButtonClearSearch;

  @NonNull
  public final Button sitelistButtonSort;

  @NonNull
  public final ImageView sitelistDeleteIcon;

  @NonNull
  public final ImageView sitelistImageBackground;

  @NonNull
  public final ImageView sitelistImageProgressAnimation;

  @NonNull
  public final ImageView sitelistImageProgressBackground;

  @NonNull
  public final ImageView sitelistImageSearchIcon;

  @NonNull
  public final EditText sitelistInputSearch;

  @NonNull
  public final LinearLayout sitelistLayoutActions;

  /**
   * Not a child view: bind fills it by casting the root, so this field and getRoot return the same
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout sitelistLayoutBase;

  @NonNull
  public final ConstraintLayout sitelistLayoutDelete;

  @NonNull
  public final ConstraintLayout sitelistLayoutRename;

  @NonNull
  public final ConstraintLayout sitelistLayoutSearch;

  @NonNull
  public final ConstraintLayout sitelistLayoutTitle;

  @NonNull
  public final TextView sitelistListTitle;

  @NonNull
  public final RecyclerView sitelistRecyclerList;

  @NonNull
  public final ImageView sitelistRenameIcon;

  @NonNull
  public final TextView sitelistSelectAllLabel;

  @NonNull
  public final LinearLayout sitelistSelectAllLayout;

  @NonNull
  public final CheckBox sitelistSelectAllToggle;

  @NonNull
  public final ImageView sitelistSortDropButton;

  @NonNull
  public final TextView sitelistTextDelete;

  @NonNull
  public final TextView sitelistTextRename;

  @NonNull
  public final CustomActionBarView sitelistToolbar;

  /**
   * Private, so instances only come from bind, which has already checked every argument for null.
   * The constructor itself stores the references without checking them.
   */
  private ActivitySiteListBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button sitelistButtonAddSite, @NonNull ImageButton sitelistButtonClearSearch,
      @NonNull Button sitelistButtonSort, @NonNull ImageView sitelistDeleteIcon,
      @NonNull ImageView sitelistImageBackground, @NonNull ImageView sitelistImageProgressAnimation,
      @NonNull ImageView sitelistImageProgressBackground, @NonNull ImageView sitelistImageSearchIcon,
      @NonNull EditText sitelistInputSearch, @NonNull LinearLayout sitelistLayoutActions,
      @NonNull ConstraintLayout sitelistLayoutBase, @NonNull ConstraintLayout sitelistLayoutDelete,
      @NonNull ConstraintLayout sitelistLayoutRename, @NonNull ConstraintLayout sitelistLayoutSearch,
      @NonNull ConstraintLayout sitelistLayoutTitle, @NonNull TextView sitelistListTitle,
      @NonNull RecyclerView sitelistRecyclerList, @NonNull ImageView sitelistRenameIcon,
      @NonNull TextView sitelistSelectAllLabel, @NonNull LinearLayout sitelistSelectAllLayout,
      @NonNull CheckBox sitelistSelectAllToggle, @NonNull ImageView sitelistSortDropButton,
      @NonNull TextView sitelistTextDelete, @NonNull TextView sitelistTextRename,
      @NonNull CustomActionBarView sitelistToolbar) {
    this.rootView = rootView;
    this.sitelistButtonAddSite = sitelistButtonAddSite;
    this.sitelistButtonClearSearch = sitelistButtonClearSearch;
    this.sitelistButtonSort = sitelistButtonSort;
    this.sitelistDeleteIcon = sitelistDeleteIcon;
    this.sitelistImageBackground = sitelistImageBackground;
    this.sitelistImageProgressAnimation = sitelistImageProgressAnimation;
    this.sitelistImageProgressBackground = sitelistImageProgressBackground;
    this.sitelistImageSearchIcon = sitelistImageSearchIcon;
    this.sitelistInputSearch = sitelistInputSearch;
    this.sitelistLayoutActions = sitelistLayoutActions;
    this.sitelistLayoutBase = sitelistLayoutBase;
    this.sitelistLayoutDelete = sitelistLayoutDelete;
    this.sitelistLayoutRename = sitelistLayoutRename;
    this.sitelistLayoutSearch = sitelistLayoutSearch;
    this.sitelistLayoutTitle = sitelistLayoutTitle;
    this.sitelistListTitle = sitelistListTitle;
    this.sitelistRecyclerList = sitelistRecyclerList;
    this.sitelistRenameIcon = sitelistRenameIcon;
    this.sitelistSelectAllLabel = sitelistSelectAllLabel;
    this.sitelistSelectAllLayout = sitelistSelectAllLayout;
    this.sitelistSelectAllToggle = sitelistSelectAllToggle;
    this.sitelistSortDropButton = sitelistSortDropButton;
    this.sitelistTextDelete = sitelistTextDelete;
    this.sitelistTextRename = sitelistTextRename;
    this.sitelistToolbar = sitelistToolbar;
  }

  /**
   * Returns the stored root field itself: the view inflated by inflate, or the view given to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). The root gets no layout params from a container and is
   * attached nowhere.
   */
  @NonNull
  public static ActivitySiteListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it. When
   * false, a null parent is allowed.
   */
  @NonNull
  public static ActivitySiteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving parent lets the inflater build layout params for the
    // parent's type without attaching. The call then returns the layout's own root rather than the
    // parent, and bind needs that root to cast.
    View root = inflater.inflate(R.layout.activity_site_list, parent, false);
    // Attaching after inflation keeps the layout params computed above and appends the view as the
    // parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing any required id fails the same way as a
    // direct bind call.
    return bind(root);
  }

  /**
   * Works on a view the caller has already inflated. rootView must be a ConstraintLayout, since it
   * is cast both for sitelistLayoutBase and for the returned root; any other class throws
   * ClassCastException.
   */
  @NonNull
  public static ActivitySiteListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failed lookup jumps straight to the error code below the block, with id still naming
    // the view that failed. Reaching the return inside the block means every lookup succeeded.
    missingId: {
      // Lookups run in field order, and id is overwritten before each one. If several views are
      // absent, only the first in this order is reported. findChildViewById searches the root's
      // descendants, not the root itself.
      id = R.id.sitelist_button_add_site;
      // The lookup's generic result is assigned to the declared widget type. A view with this id
      // but another class therefore throws ClassCastException instead of reaching the null check.
      Button sitelistButtonAddSite = ViewBindings.findChildViewById(rootView, id);
      if (sitelistButtonAddSite == null) {
        break missingId;
      }

      id = R.id.sitelist_button_clear_search;
      ImageButton sitelistButtonClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (sitelistButtonClearSearch == null) {
        break missingId;
      }

      id = R.id.sitelist_button_sort;
      Button sitelistButtonSort = ViewBindings.findChildViewById(rootView, id);
      if (sitelistButtonSort == null) {
        break missingId;
      }

      id = R.id.sitelist_delete_icon;
      ImageView sitelistDeleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (sitelistDeleteIcon == null) {
        break missingId;
      }

      id = R.id.sitelist_image_background;
      ImageView sitelistImageBackground = ViewBindings.findChildViewById(rootView, id);
      if (sitelistImageBackground == null) {
        break missingId;
      }

      id = R.id.sitelist_image_progress_animation;
      ImageView sitelistImageProgressAnimation = ViewBindings.findChildViewById(rootView, id);
      if (sitelistImageProgressAnimation == null) {
        break missingId;
      }

      id = R.id.sitelist_image_progress_background;
      ImageView sitelistImageProgressBackground = ViewBindings.findChildViewById(rootView, id);
      if (sitelistImageProgressBackground == null) {
        break missingId;
      }

      id = R.id.sitelist_image_search_icon;
      ImageView sitelistImageSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (sitelistImageSearchIcon == null) {
        break missingId;
      }

      id = R.id.sitelist_input_search;
      EditText sitelistInputSearch = ViewBindings.findChildViewById(rootView, id);
      if (sitelistInputSearch == null) {
        break missingId;
      }

      id = R.id.sitelist_layout_actions;
      LinearLayout sitelistLayoutActions = ViewBindings.findChildViewById(rootView, id);
      if (sitelistLayoutActions == null) {
        break missingId;
      }

      // The base layout is the root itself, so it is cast rather than searched for, with no id
      // assignment and no null check. A root of another class fails here with ClassCastException,
      // after the first ten lookups have passed.
      ConstraintLayout sitelistLayoutBase = (ConstraintLayout) rootView;

      id = R.id.sitelist_layout_delete;
      ConstraintLayout sitelistLayoutDelete = ViewBindings.findChildViewById(rootView, id);
      if (sitelistLayoutDelete == null) {
        break missingId;
      }

      id = R.id.sitelist_layout_rename;
      ConstraintLayout sitelistLayoutRename = ViewBindings.findChildViewById(rootView, id);
      if (sitelistLayoutRename == null) {
        break missingId;
      }

      id = R.id.sitelist_layout_search;
      ConstraintLayout sitelistLayoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (sitelistLayoutSearch == null) {
        break missingId;
      }

      id = R.id.sitelist_layout_title;
      ConstraintLayout sitelistLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (sitelistLayoutTitle == null) {
        break missingId;
      }

      id = R.id.sitelist_list_title;
      TextView sitelistListTitle = ViewBindings.findChildViewById(rootView, id);
      if (sitelistListTitle == null) {
        break missingId;
      }

      id = R.id.sitelist_recycler_list;
      RecyclerView sitelistRecyclerList = ViewBindings.findChildViewById(rootView, id);
      if (sitelistRecyclerList == null) {
        break missingId;
      }

      id = R.id.sitelist_rename_icon;
      ImageView sitelistRenameIcon = ViewBindings.findChildViewById(rootView, id);
      if (sitelistRenameIcon == null) {
        break missingId;
      }

      id = R.id.sitelist_select_all_label;
      TextView sitelistSelectAllLabel = ViewBindings.findChildViewById(rootView, id);
      if (sitelistSelectAllLabel == null) {
        break missingId;
      }

      id = R.id.sitelist_select_all_layout;
      LinearLayout sitelistSelectAllLayout = ViewBindings.findChildViewById(rootView, id);
      if (sitelistSelectAllLayout == null) {
        break missingId;
      }

      id = R.id.sitelist_select_all_toggle;
      CheckBox sitelistSelectAllToggle = ViewBindings.findChildViewById(rootView, id);
      if (sitelistSelectAllToggle == null) {
        break missingId;
      }

      id = R.id.sitelist_sort_drop_button;
      ImageView sitelistSortDropButton = ViewBindings.findChildViewById(rootView, id);
      if (sitelistSortDropButton == null) {
        break missingId;
      }

      id = R.id.sitelist_text_delete;
      TextView sitelistTextDelete = ViewBindings.findChildViewById(rootView, id);
      if (sitelistTextDelete == null) {
        break missingId;
      }

      id = R.id.sitelist_text_rename;
      TextView sitelistTextRename = ViewBindings.findChildViewById(rootView, id);
      if (sitelistTextRename == null) {
        break missingId;
      }

      id = R.id.sitelist_toolbar;
      CustomActionBarView sitelistToolbar = ViewBindings.findChildViewById(rootView, id);
      if (sitelistToolbar == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view, so each argument meets the
      // constructor's non-null annotations.
      return new ActivitySiteListBinding((ConstraintLayout) rootView, sitelistButtonAddSite,
          sitelistButtonClearSearch, sitelistButtonSort, sitelistDeleteIcon,
          sitelistImageBackground, sitelistImageProgressAnimation, sitelistImageProgressBackground,
          sitelistImageSearchIcon, sitelistInputSearch, sitelistLayoutActions, sitelistLayoutBase,
          sitelistLayoutDelete, sitelistLayoutRename, sitelistLayoutSearch, sitelistLayoutTitle,
          sitelistListTitle, sitelistRecyclerList, sitelistRenameIcon, sitelistSelectAllLabel,
          sitelistSelectAllLayout, sitelistSelectAllToggle, sitelistSortDropButton,
          sitelistTextDelete, sitelistTextRename, sitelistToolbar);
    }
    // id still holds the first id that failed, and getResourceName returns its full name. For
    // example, if the search field is absent, the name is
    // uk.co.valbeto.paxtonconnect:id/sitelist_input_search.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block. The message carries the resource name
    // from the line above, which points to the view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
