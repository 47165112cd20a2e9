/*
 * Receives the outcome of a reboot task. Success needs no action. A failure shows a dialog with
 * the throwable's message that asks the user to reboot manually.
 */
package com.mirofen.googleinstall.callback;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.task.TaskExecutor;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 执行重启的回调处理
 */

public class RebootListener implements TaskExecutor.ExecutorListener {

    private Context context;

    public RebootListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished(Throwable throwable) {
        if (throwable != null) {
            // Needs a context that can host a dialog, such as an Activity. The message is whatever
            // the throwable carries, which may be null.
            new AlertDialog.Builder(context, R.style.CustomDialog)
                    .setMessage(throwable.getMessage())
                    .setTitle(R.string.reboot_manually)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            // The button does no work of its own; the dialog closes on the click.
                            VdsAgent.onClick(this, dialog, which);
                        }
                    }).show();
        }
    }
}
