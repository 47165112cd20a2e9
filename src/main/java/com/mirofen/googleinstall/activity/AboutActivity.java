/*
 * Shows the about screen: a toolbar with no title and an up arrow, and the app's own version name
 * prefixed with "V".
 */
package com.mirofen.googleinstall.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.utils.CommonUtils;
import com.mirofen.googleinstall.utils.GrowingUtil;

public class AboutActivity extends BaseActivity {
  private String version;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    GrowingUtil.setPageName(this,"about_activity");
    initToolbar();
    // Must be read before initView, which prints it; a version name of 1.2, for example, shows as
    // V1.2.
    version = CommonUtils.getSelfVersionName(this);
    initView();
  }

  private void initView() {
    TextView tvVersion = (TextView) findViewById(R.id.tv_app_version);
    tvVersion.setText("V" + version);
  }

  private void initToolbar() {
    Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
    // Clears the title so the bar carries only the up indicator.
    mToolbar.setTitle("");
    setSupportActionBar(mToolbar);
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar can return null, and the custom up arrow is then skipped.
    if (actionBar != null) {
      actionBar.setHomeAsUpIndicator(R.drawable.ic_chevron_left_white_24dp);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
