/*
 * Looks up four required views in the source by resource id and casts each into the matching field
 * of a ToolsActivty target; unbind clears those same four fields.
 */
package com.mirofen.googleinstall.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.widget.HintView;

public class ToolsActivty$$ViewBinder<T extends ToolsActivty> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field in that error, so each id must exist in the layout the activity inflates.
    view = finder.findRequiredView(source, R.id.tv_toolbar_title, "field 'tvToolbarTitle'");
    target.tvToolbarTitle = finder.castView(view, R.id.tv_toolbar_title, "field 'tvToolbarTitle'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.rv_tools_list, "field 'rvToolsList'");
    target.rvToolsList = finder.castView(view, R.id.rv_tools_list, "field 'rvToolsList'");
    view = finder.findRequiredView(source, R.id.hint_view, "field 'hintView'");
    target.hintView = finder.castView(view, R.id.hint_view, "field 'hintView'");
  }

  /**
   * Nulling the fields drops the activity's references to the views, so they must not be touched
   * after unbinding.
   */
  @Override public void unbind(T target) {
    target.tvToolbarTitle = null;
    target.mToolbar = null;
    target.rvToolsList = null;
    target.hintView = null;
  }
}
