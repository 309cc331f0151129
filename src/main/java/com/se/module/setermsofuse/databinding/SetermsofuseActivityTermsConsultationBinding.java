/*
 * Binds the terms-consultation screen layout to typed fields: an accepted-date row with its icon
 * and text, a web view for the terms, and a toolbar, all under a ConstraintLayout root. Inflation
 * builds the tree and delegates to bind. bind checks the five children in declaration order, then
 * either returns a complete binding or throws naming the first absent ID.
 */
package com.se.module.setermsofuse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.se.module.setermsofuse.R;

public final class SetermsofuseActivityTermsConsultationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Container of the accepted-date icon and text. bind requires all three, so a layout lacking any
   * of them cannot be bound.
   */
  @NonNull
  public final LinearLayout setermsofuseAcceptedDate;

  @NonNull
  public final ImageView setermsofuseAcceptedDateIcon;

  @NonNull
  public final TextView setermsofuseAcceptedDateText;

  @NonNull
  public final WebView termsWebView;

  @NonNull
  public final Toolbar toolbar;

  private SetermsofuseActivityTermsConsultationBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout setermsofuseAcceptedDate,
      @NonNull ImageView setermsofuseAcceptedDateIcon,
      @NonNull TextView setermsofuseAcceptedDateText, @NonNull WebView termsWebView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.setermsofuseAcceptedDate = setermsofuseAcceptedDate;
    this.setermsofuseAcceptedDateIcon = setermsofuseAcceptedDateIcon;
    this.setermsofuseAcceptedDateText = setermsofuseAcceptedDateText;
    this.termsWebView = termsWebView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetermsofuseActivityTermsConsultationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetermsofuseActivityTermsConsultationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used here only for layout parameters. Adding the view to it is done below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.setermsofuse_activity_terms_consultation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetermsofuseActivityTermsConsultationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this labeled block skips the constructor call and lands at the throw, with id
    // left at the lookup that returned null.
    missingId: {
      id = R.id.setermsofuse_accepted_date;
      // findChildViewById searches only below the root and returns null if nothing there carries
      // this ID.
      LinearLayout setermsofuseAcceptedDate = ViewBindings.findChildViewById(rootView, id);
      if (setermsofuseAcceptedDate == null) {
        break missingId;
      }

      id = R.id.setermsofuse_accepted_date_icon;
      ImageView setermsofuseAcceptedDateIcon = ViewBindings.findChildViewById(rootView, id);
      if (setermsofuseAcceptedDateIcon == null) {
        break missingId;
      }

      id = R.id.setermsofuse_accepted_date_text;
      TextView setermsofuseAcceptedDateText = ViewBindings.findChildViewById(rootView, id);
      if (setermsofuseAcceptedDateText == null) {
        break missingId;
      }

      id = R.id.terms_web_view;
      WebView termsWebView = ViewBindings.findChildViewById(rootView, id);
      if (termsWebView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated layout's top element is not a
      // ConstraintLayout.
      return new SetermsofuseActivityTermsConsultationBinding((ConstraintLayout) rootView,
          setermsofuseAcceptedDate, setermsofuseAcceptedDateIcon, setermsofuseAcceptedDateText,
          termsWebView, toolbar);
    }
    // Example: if only the toolbar is missing, the four earlier checks pass, id equals
    // R.id.toolbar, and the exception text ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
