/*
 * Binds the pairing screen's views into typed, non-null fields: three buttons, a code input field
 * and three text views. Both inflate overloads inflate the layout and hand its root to bind. bind
 * looks up the seven children by id in declaration order and throws naming the first one not
 * found. The root must be a ScrollView.
 */
package com.welviren.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welviren.agent.R;

public final class ActivityPairingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button autostartButton;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final TextView codeDisplay;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final Button pairButton;

  @NonNull
  public final TextView pairingError;

  @NonNull
  public final TextView pairingHint;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null.
   */
  private ActivityPairingBinding(@NonNull ScrollView rootView, @NonNull Button autostartButton,
      @NonNull Button clearButton, @NonNull TextView codeDisplay, @NonNull EditText codeInput,
      @NonNull Button pairButton, @NonNull TextView pairingError, @NonNull TextView pairingHint) {
    this.rootView = rootView;
    this.autostartButton = autostartButton;
    this.clearButton = clearButton;
    this.codeDisplay = codeDisplay;
    this.codeInput = codeInput;
    this.pairButton = pairButton;
    this.pairingError = pairingError;
    this.pairingHint = pairingHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the call returns the inflated root rather than the parent.
    // Attachment, when requested, happens next.
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Every failed lookup breaks to the throw after this block, and only a full set of views
    // reaches the return inside it.
    missingId: {
      id = R.id.autostartButton;
      Button autostartButton = ViewBindings.findChildViewById(rootView, id);
      if (autostartButton == null) {
        break missingId;
      }

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.codeDisplay;
      TextView codeDisplay = ViewBindings.findChildViewById(rootView, id);
      if (codeDisplay == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.pairButton;
      Button pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.pairingError;
      TextView pairingError = ViewBindings.findChildViewById(rootView, id);
      if (pairingError == null) {
        break missingId;
      }

      id = R.id.pairingHint;
      TextView pairingHint = ViewBindings.findChildViewById(rootView, id);
      if (pairingHint == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a ScrollView.
      return new ActivityPairingBinding((ScrollView) rootView, autostartButton, clearButton,
          codeDisplay, codeInput, pairButton, pairingError, pairingHint);
    }
    // For example, with codeInput absent, id holds R.id.codeInput when the break happens, so the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
