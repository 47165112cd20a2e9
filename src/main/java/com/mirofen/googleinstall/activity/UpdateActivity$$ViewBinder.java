/*
 * Binds tvUpdateInfo and tvUpdateCancel into an UpdateActivity and routes clicks on both the
 * cancel and update views to target.onClick. Unbind clears just the two stored fields, since the
 * update view is never kept.
 */
package com.mirofen.googleinstall.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirofen.googleinstall.R;

public class UpdateActivity$$ViewBinder<T extends UpdateActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_update_info, "field 'tvUpdateInfo'");
    target.tvUpdateInfo = finder.castView(view, R.id.tv_update_info, "field 'tvUpdateInfo'");
    // The cancel view is both stored in a field and given a click handler, so its description
    // names both.
    view = finder.findRequiredView(source, R.id.tv_update_cancel, "field 'tvUpdateCancel' and method 'onClick'");
    target.tvUpdateCancel = finder.castView(view, R.id.tv_update_cancel, "field 'tvUpdateCancel'");
    // ButterKnife's DebouncingOnClickListener drops rapid repeat clicks, so one tap starts at most
    // one onClick call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    // The update view is only looked up for its click listener and is never assigned to a field.
    view = finder.findRequiredView(source, R.id.tv_update_update, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
  }

  @Override public void unbind(T target) {
    target.tvUpdateInfo = null;
    target.tvUpdateCancel = null;
  }
}
