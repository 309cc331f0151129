/*
 * Binds the privacy-notice screen layout to typed fields: a web view and a toolbar under a
 * ConstraintLayout root. The inflate overloads build the view tree and hand it to bind. bind looks
 * up each child by ID, then either returns a binding holding all three views or throws an
 * exception naming the first ID it could not find.
 */
package com.se.module.seprivacynotice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.se.module.seprivacynotice.R;

public final class SeprivacynoticeActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView seprivacynoticeWebview;

  @NonNull
  public final Toolbar toolbar;

  private SeprivacynoticeActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView seprivacynoticeWebview, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.seprivacynoticeWebview = seprivacynoticeWebview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeprivacynoticeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SeprivacynoticeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only lets the inflater derive layout parameters. Attaching is done separately
    // below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.seprivacynotice_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeprivacynoticeActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block with id still set to the missing view's ID. For
    // example, a found web view but an absent toolbar leaves id at the toolbar ID, which the code
    // after the block turns into a resource name for the message.
    missingId: {
      id = R.id.seprivacynotice_webview;
      WebView seprivacynoticeWebview = rootView.findViewById(id);
      if (seprivacynoticeWebview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new SeprivacynoticeActivityBinding((ConstraintLayout) rootView, seprivacynoticeWebview,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
