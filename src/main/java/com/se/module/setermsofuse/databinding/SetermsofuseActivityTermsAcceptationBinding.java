/*
 * Binds the terms-acceptance screen layout to typed fields: an accept button, app name and label
 * text views, a logo image, a text container and the ConstraintLayout root. The inflate overloads
 * create the view tree and pass it to bind. bind resolves each child in a fixed order and throws
 * on the first one missing, so a caller gets either every view or none.
 */
package com.se.module.setermsofuse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.se.module.setermsofuse.R;

public final class SetermsofuseActivityTermsAcceptationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button acceptBtn;

  /**
   * Not found by ID: bind stores the root view itself here, so this field and getRoot return the
   * same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout acceptationBackground;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView ecostruxureLogo;

  @NonNull
  public final TextView termsofuseLabel;

  @NonNull
  public final LinearLayout textContainer;

  private SetermsofuseActivityTermsAcceptationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button acceptBtn, @NonNull ConstraintLayout acceptationBackground,
      @NonNull TextView appName, @NonNull ImageView ecostruxureLogo,
      @NonNull TextView termsofuseLabel, @NonNull LinearLayout textContainer) {
    this.rootView = rootView;
    this.acceptBtn = acceptBtn;
    this.acceptationBackground = acceptationBackground;
    this.appName = appName;
    this.ecostruxureLogo = ecostruxureLogo;
    this.termsofuseLabel = termsofuseLabel;
    this.textContainer = textContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetermsofuseActivityTermsAcceptationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetermsofuseActivityTermsAcceptationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can compute layout parameters. Attaching happens
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.setermsofuse_activity_terms_acceptation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetermsofuseActivityTermsAcceptationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.accept_btn;
      // ViewBindings.findChildViewById searches the root's children rather than the root itself,
      // and returns null when no descendant has this ID.
      Button acceptBtn = ViewBindings.findChildViewById(rootView, id);
      if (acceptBtn == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, this cast throws ClassCastException before any of
      // the remaining lookups run.
      ConstraintLayout acceptationBackground = (ConstraintLayout) rootView;

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.ecostruxure_logo;
      ImageView ecostruxureLogo = ViewBindings.findChildViewById(rootView, id);
      if (ecostruxureLogo == null) {
        break missingId;
      }

      id = R.id.termsofuse_label;
      TextView termsofuseLabel = ViewBindings.findChildViewById(rootView, id);
      if (termsofuseLabel == null) {
        break missingId;
      }

      id = R.id.text_container;
      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      return new SetermsofuseActivityTermsAcceptationBinding((ConstraintLayout) rootView, acceptBtn,
          acceptationBackground, appName, ecostruxureLogo, termsofuseLabel, textContainer);
    }
    // id still holds the last ID tried, so the message names the view that was absent. With logo
    // and label both missing, only the logo ID is reported because its check comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
