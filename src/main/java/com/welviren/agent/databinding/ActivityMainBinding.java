/*
 * Binds the main screen's views into typed, non-null fields so callers do not repeat id lookups.
 * Either inflate overload inflates the layout and passes its root to bind. bind looks up twelve
 * children by id in a fixed order, then either builds the binding or throws naming the first view
 * it could not find. The root must be a FrameLayout, and the binding holds only view references,
 * with no other state.
 */
package com.welviren.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welviren.agent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's root container, kept private and reached through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout idleBranding;

  @NonNull
  public final TextView idleNote;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final View screenOffOverlay;

  @NonNull
  public final Button setupButton;

  @NonNull
  public final TextView statusOverlay;

  @NonNull
  public final LinearLayout versionSplash;

  @NonNull
  public final TextView versionSplashCredit;

  @NonNull
  public final ImageView versionSplashLogo;

  @NonNull
  public final TextView versionSplashSub;

  @NonNull
  public final TextView versionSplashText;

  @NonNull
  public final TextView versionSplashTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every view is
   * present.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout idleBranding,
      @NonNull TextView idleNote, @NonNull PlayerView playerView, @NonNull View screenOffOverlay,
      @NonNull Button setupButton, @NonNull TextView statusOverlay,
      @NonNull LinearLayout versionSplash, @NonNull TextView versionSplashCredit,
      @NonNull ImageView versionSplashLogo, @NonNull TextView versionSplashSub,
      @NonNull TextView versionSplashText, @NonNull TextView versionSplashTitle) {
    this.rootView = rootView;
    this.idleBranding = idleBranding;
    this.idleNote = idleNote;
    this.playerView = playerView;
    this.screenOffOverlay = screenOffOverlay;
    this.setupButton = setupButton;
    this.statusOverlay = statusOverlay;
    this.versionSplash = versionSplash;
    this.versionSplashCredit = versionSplashCredit;
    this.versionSplashLogo = versionSplashLogo;
    this.versionSplashSub = versionSplashSub;
    this.versionSplashText = versionSplashText;
    this.versionSplashTitle = versionSplashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when a parent is given, so the call returns the inflated
    // root rather than the parent. The parent only supplies layout params, and attaching is done
    // explicitly below, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, and the success path
    // returns from inside it. Code after the block therefore runs only when a view is missing.
    missingId: {
      id = R.id.idleBranding;
      // findChildViewById searches rootView's descendants for the id and yields null when none
      // matches.
      LinearLayout idleBranding = ViewBindings.findChildViewById(rootView, id);
      if (idleBranding == null) {
        break missingId;
      }

      id = R.id.idleNote;
      TextView idleNote = ViewBindings.findChildViewById(rootView, id);
      if (idleNote == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.screenOffOverlay;
      View screenOffOverlay = ViewBindings.findChildViewById(rootView, id);
      if (screenOffOverlay == null) {
        break missingId;
      }

      id = R.id.setupButton;
      Button setupButton = ViewBindings.findChildViewById(rootView, id);
      if (setupButton == null) {
        break missingId;
      }

      id = R.id.statusOverlay;
      TextView statusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay == null) {
        break missingId;
      }

      id = R.id.versionSplash;
      LinearLayout versionSplash = ViewBindings.findChildViewById(rootView, id);
      if (versionSplash == null) {
        break missingId;
      }

      id = R.id.versionSplashCredit;
      TextView versionSplashCredit = ViewBindings.findChildViewById(rootView, id);
      if (versionSplashCredit == null) {
        break missingId;
      }

      id = R.id.versionSplashLogo;
      ImageView versionSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (versionSplashLogo == null) {
        break missingId;
      }

      id = R.id.versionSplashSub;
      TextView versionSplashSub = ViewBindings.findChildViewById(rootView, id);
      if (versionSplashSub == null) {
        break missingId;
      }

      id = R.id.versionSplashText;
      TextView versionSplashText = ViewBindings.findChildViewById(rootView, id);
      if (versionSplashText == null) {
        break missingId;
      }

      id = R.id.versionSplashTitle;
      TextView versionSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (versionSplashTitle == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded. The cast throws ClassCastException if the
      // root passed in is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, idleBranding, idleNote, playerView,
          screenOffOverlay, setupButton, statusOverlay, versionSplash, versionSplashCredit,
          versionSplashLogo, versionSplashSub, versionSplashText, versionSplashTitle);
    }
    // id still holds the view that failed. For example, if playerView is absent, id was set to
    // R.id.playerView just before the failed check, so the message ends with that resource's name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
