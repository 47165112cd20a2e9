/*
 * Collects a failure report in a dialog-style activity and hands it to the feedback SDK. A caller
 * starts it through launchActivity with the list of app install states and, optionally, a failure
 * text. onCreate binds the views, reads those extras, installs listeners and then fills the
 * screen. Spinner choices and the VPN radio button write straight into the shared jsonUpload
 * object. upload adds root, ROM, version and install data, then opens the SDK's feedback screen
 * and closes this one.
 */
package com.mirofen.googleinstall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.mirofen.googleinstall.GoogleConstants;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.model.ApkInfoGson;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.GrowingUtil;
import com.mirofen.googleinstall.utils.OSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends GoogleDialogActivity {

  @Bind(R.id.spinner_framework) Spinner spinnerFramework;
  @Bind(R.id.spinner_login) Spinner spinnerLogin;
  @Bind(R.id.spinner_play_service) Spinner spinnerPlayService;
  @Bind(R.id.spinner_play_apk) Spinner spinnerPlayApk;

  @Bind(R.id.tv_frame_install) TextView tvFrameInstall;
  @Bind(R.id.tv_login_install) TextView tvLoginInstall;
  @Bind(R.id.tv_gservice_install) TextView tvGserviceInstall;
  @Bind(R.id.tv_gapk_install) TextView tvGapkInstall;

  @Bind(R.id.rg_feedback_vpn) RadioGroup rgFeedbackVpn;

  /**
   * Labels indexed by spinner position; each spinner stores errorArray[position], so the spinners'
   * entries must line up with this array.
   */
  private String[] errorArray;
  /**
   * Created in initData and shared by every listener and buildeUploadJson; put overwrites, so a
   * later pick on a spinner replaces the earlier value under its key.
   */
  private JSONObject jsonUpload;
  private FeedBackActivity activity;
  private String failMatchInfo;
  private ArrayList<ApkInfoGson.AppInfoBean> apkInfos;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback_show);
    GrowingUtil.setPageName(this,"open_feedback");
    ButterKnife.bind(this);
    activity = this;
    // Must run before initData, which reads apkInfos.
    handleItent();
    initView();
    initData();
  }

  private void handleItent() {
    Intent intent = getIntent();
    // Null when the activity is started through the two-argument launchActivity; buildeUploadJson
    // then leaves out fail_match.
    failMatchInfo = intent.getStringExtra("fail_match_info");
    Bundle bundle = intent.getBundleExtra("bundle");
    // Both launchers put this bundle; starting the activity without it makes getBundleExtra return
    // null and this line throw.
    apkInfos = (ArrayList<ApkInfoGson.AppInfoBean>) bundle.getSerializable("apk_info");
  }

  private void initView() {
    // Stores the checked button's label under isVpn; by the time a check change fires, initData
    // has already created jsonUpload.
    rgFeedbackVpn.setOnCheckedChangeListener((group, checkedId) -> {
      try {
        jsonUpload.put("isVpn", ((RadioButton) group.findViewById(checkedId)).getText());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    });
  }

  private void initData() {
    errorArray = getResources().getStringArray(R.array.feedback_error_values);
    jsonUpload = new JSONObject();

    spinnerFramework.setSelection(0, false);
    spinnerLogin.setSelection(0, false);
    spinnerPlayService.setSelection(0, false);
    spinnerPlayApk.setSelection(0, false);

    spinnerFramework.setOnItemSelectedListener(new SpClickListener(spinnerFramework));
    spinnerLogin.setOnItemSelectedListener(new SpClickListener(spinnerLogin));
    spinnerPlayService.setOnItemSelectedListener(new SpClickListener(spinnerPlayService));
    spinnerPlayApk.setOnItemSelectedListener(new SpClickListener(spinnerPlayApk));

    // Rows are filled by list index. Indexes 0 and 1 map to the framework and login rows, and on
    // KitKat and above 2 and 3 map to the service and Play app rows.
    tvFrameInstall.setText(apkInfos.get(0).installed ? "已安装" : "未安装");
    tvLoginInstall.setText(apkInfos.get(1).installed ? "已安装" : "未安装");
    // Below KitKat the list is read with one entry fewer: index 2 fills the Play app row and the
    // service row is hidden.
    if (GoogleConstants.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      tvGserviceInstall.setText(apkInfos.get(2).installed ? "已安装" : "未安装");
      tvGapkInstall.setText(apkInfos.get(3).installed ? "已安装" : "未安装");
    } else {
      tvGapkInstall.setText(apkInfos.get(2).installed ? "已安装" : "未安装");
      tvGserviceInstall.setVisibility(View.GONE);
    }
  }

  @OnClick(R.id.btn_feedback_show_upload) public void upload() {
    buildeUploadJson();
    //强制应用颜色
    Map<String, String> map = new HashMap();
    map.put("hideLoginSuccess", "true");
    map.put("themeColor", "#1c85fc");
    map.put("chatInputPlaceholder", "简单描述一下失败原因吧");
    FeedbackAPI.setUICustomInfo(map);
    // jsonUpload, completed just above, travels with the feedback as extra app info.
    FeedbackAPI.setAppExtInfo(jsonUpload);
    FeedbackAPI.setCustomContact("", true);
    FeedbackAPI.openFeedbackActivity(activity);
    finish();
  }

  @OnClick(R.id.btn_feedback_gms_cancel) public void cancel() {
    finish();
  }

  /**
   * Adds one "i Ver" key per app, such as "0 Ver", and an install string built by prepending.
   * Installed flags [true, false] give "false_true_", so the last app comes first and a trailing
   * underscore remains. A JSONException stops the loop and keeps the keys added so far.
   */
  private void buildeUploadJson() {
    String installStr = "";
    try {
      if (!TextUtils.isEmpty(failMatchInfo)) {
        jsonUpload.put("fail_match", failMatchInfo);
      }

      jsonUpload.put("isRoot", CommonUtils.isRoot());
      jsonUpload.put("ROM", OSUtils.getRomType());

      for (int i = 0; i < apkInfos.size(); i++) {
        jsonUpload.put(
            i + " Ver", apkInfos.get(i).versionCode);

        installStr = apkInfos.get(i).installed + "_" + installStr;
      }
      jsonUpload.put("install", installStr);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps its spinner to a JSON key by identity; a spinner other than the four leaves the key
   * empty.
   */
  class SpClickListener implements AdapterView.OnItemSelectedListener {

    private String jsonKey = "";

    public SpClickListener(Spinner spinner) {
      if (spinner == spinnerFramework) {
        jsonKey = "framework";
      } else if (spinner == spinnerLogin) {
        jsonKey = "loginservice";
      } else if (spinner == spinnerPlayService) {
        jsonKey = "playservice";
      } else if (spinner == spinnerPlayApk) {
        jsonKey = "play_apk";
      }
    }

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      try {
        jsonUpload.put(jsonKey, errorArray[position]);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {

    }
  }

  /**
   * Opens the screen without failure text; the list goes in a nested bundle under apk_info, which
   * handleItent reads back.
   */
  public static void launchActivity(Context context,
      ArrayList<ApkInfoGson.AppInfoBean> apkInfos) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putSerializable("apk_info", apkInfos);
    intent.setClass(context, FeedBackActivity.class);
    intent.putExtra("bundle", bundle);
    context.startActivity(intent);
  }

  /**
   * Same as above, plus fail_match_info, which buildeUploadJson sends when it is not empty.
   */
  public static void launchActivity(Context context,
      ArrayList<ApkInfoGson.AppInfoBean> apkInfos, String failInfo) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putSerializable("apk_info", apkInfos);
    intent.setClass(context, FeedBackActivity.class);
    intent.putExtra("bundle", bundle);
    intent.putExtra("fail_match_info", failInfo);
    context.startActivity(intent);
  }
}
