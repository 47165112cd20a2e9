/*
 * Connects FeedBackActivity's annotated fields and click handlers to its inflated layout. bind
 * looks up each of the nine views by id, casts it to the field's type and assigns it directly,
 * which is why those fields are package-private and this class sits in the same package. Two
 * buttons get listeners that call upload and cancel on the target. unbind nulls the nine view
 * fields but leaves the click listeners on the views.
 */
package com.mirofen.googleinstall.activity;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirofen.googleinstall.R;

public class FeedBackActivity$$ViewBinder<T extends FeedBackActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text is only a description that ButterKnife puts in the error it raises when the
    // id is missing from the source.
    view = finder.findRequiredView(source, R.id.spinner_framework, "field 'spinnerFramework'");
    // castView checks the view against the field's type, so a widget type changed in the layout
    // fails here instead of later.
    target.spinnerFramework = finder.castView(view, R.id.spinner_framework, "field 'spinnerFramework'");
    view = finder.findRequiredView(source, R.id.spinner_login, "field 'spinnerLogin'");
    target.spinnerLogin = finder.castView(view, R.id.spinner_login, "field 'spinnerLogin'");
    view = finder.findRequiredView(source, R.id.spinner_play_service, "field 'spinnerPlayService'");
    target.spinnerPlayService = finder.castView(view, R.id.spinner_play_service, "field 'spinnerPlayService'");
    view = finder.findRequiredView(source, R.id.spinner_play_apk, "field 'spinnerPlayApk'");
    target.spinnerPlayApk = finder.castView(view, R.id.spinner_play_apk, "field 'spinnerPlayApk'");
    view = finder.findRequiredView(source, R.id.tv_frame_install, "field 'tvFrameInstall'");
    target.tvFrameInstall = finder.castView(view, R.id.tv_frame_install, "field 'tvFrameInstall'");
    view = finder.findRequiredView(source, R.id.tv_login_install, "field 'tvLoginInstall'");
    target.tvLoginInstall = finder.castView(view, R.id.tv_login_install, "field 'tvLoginInstall'");
    view = finder.findRequiredView(source, R.id.tv_gservice_install, "field 'tvGserviceInstall'");
    target.tvGserviceInstall = finder.castView(view, R.id.tv_gservice_install, "field 'tvGserviceInstall'");
    view = finder.findRequiredView(source, R.id.tv_gapk_install, "field 'tvGapkInstall'");
    target.tvGapkInstall = finder.castView(view, R.id.tv_gapk_install, "field 'tvGapkInstall'");
    view = finder.findRequiredView(source, R.id.rg_feedback_vpn, "field 'rgFeedbackVpn'");
    target.rgFeedbackVpn = finder.castView(view, R.id.rg_feedback_vpn, "field 'rgFeedbackVpn'");
    view = finder.findRequiredView(source, R.id.btn_feedback_show_upload, "method 'upload'");
    // The debouncing listener drops clicks that arrive before the previous one has been handled,
    // so a double tap does not open feedback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.upload();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_feedback_gms_cancel, "method 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  /**
   * Only the fields are reset; the target must not use them after this.
   */
  @Override public void unbind(T target) {
    target.spinnerFramework = null;
    target.spinnerLogin = null;
    target.spinnerPlayService = null;
    target.spinnerPlayApk = null;
    target.tvFrameInstall = null;
    target.tvLoginInstall = null;
    target.tvGserviceInstall = null;
    target.tvGapkInstall = null;
    target.rgFeedbackVpn = null;
  }
}
