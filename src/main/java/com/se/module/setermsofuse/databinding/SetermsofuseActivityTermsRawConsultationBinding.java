/*
 * Binds the raw terms-consultation layout, a web view and a toolbar under a ConstraintLayout root,
 * to typed fields. The inflate overloads create the view tree and pass it to bind. bind looks up
 * both children, then either returns the binding or throws a NullPointerException naming the
 * missing ID.
 */
package com.se.module.setermsofuse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.se.module.setermsofuse.R;

public final class SetermsofuseActivityTermsRawConsultationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView termsWebView;

  @NonNull
  public final Toolbar toolbar;

  private SetermsofuseActivityTermsRawConsultationBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView termsWebView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.termsWebView = termsWebView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetermsofuseActivityTermsRawConsultationBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SetermsofuseActivityTermsRawConsultationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only. The add below requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.setermsofuse_activity_terms_raw_consultation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetermsofuseActivityTermsRawConsultationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookup order sets which ID is reported: with both views absent, the web view's ID is named
    // because its check runs first and breaks out.
    missingId: {
      id = R.id.terms_web_view;
      // Returns null rather than throwing when no child of the root has the ID.
      WebView termsWebView = ViewBindings.findChildViewById(rootView, id);
      if (termsWebView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException instead if the root is not a ConstraintLayout.
      return new SetermsofuseActivityTermsRawConsultationBinding((ConstraintLayout) rootView,
          termsWebView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
