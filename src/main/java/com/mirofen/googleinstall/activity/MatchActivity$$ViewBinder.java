/*
 * Binds MatchActivity's two annotated views from the source by resource id. It sends clicks on the
 * bottom text and on the install button to target.onClick through debouncing listeners, and unbind
 * clears the two fields.
 */
package com.mirofen.googleinstall.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirofen.googleinstall.R;

public class MatchActivity$$ViewBinder<T extends MatchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_match_label, "field 'tvMatchLabel'");
    target.tvMatchLabel = finder.castView(view, R.id.tv_match_label, "field 'tvMatchLabel'");
    // This view gets both a field and a click listener; findRequiredView throws with the given
    // description if the id is absent from the source.
    view = finder.findRequiredView(source, R.id.tv_match_bottom, "field 'tvMatchBottom' and method 'onClick'");
    target.tvMatchBottom = finder.castView(view, R.id.tv_match_bottom, "field 'tvMatchBottom'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_install, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the two fields are nulled here; the click listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.tvMatchLabel = null;
    target.tvMatchBottom = null;
  }
}
