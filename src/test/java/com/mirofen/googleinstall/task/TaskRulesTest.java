/*
 * Tests TaskExecutor's rules and two of its tasks. An ExecutorListener records each finish in
 * order, and run() executes and then waits for the first result. Cases cover stopping at the first
 * failure, failing with no tasks, InstallBeforeCheckTask's free-space check, and RebootTask with
 * RebootListener for both the su path and the failure dialog.
 */
package com.mirofen.googleinstall.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.callback.RebootListener;
import com.mirofen.googleinstall.model.ApkInfoGson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    /**
     * Each finish adds "ok" or the throwable; run() reads only the first entry.
     */
    private final List<Object> results = new ArrayList<>();

    private TaskExecutor.ExecutorListener recorder() {
        return new TaskExecutor.ExecutorListener() {
            @Override public void onStarted() {
            }

            @Override public void onFinished(Throwable throwable) {
                results.add(throwable == null ? "ok" : throwable);
            }
        };
    }

    private Object run(TaskExecutor executor) throws Exception {
        // execute(0) starts the tasks; the result may arrive later, so it is polled.
        executor.execute(0);
        Host.waitFor(() -> !results.isEmpty(), 10000);
        // If nothing has finished within ten seconds, get(0) throws.
        return results.get(0);
    }

    @Test
    public void executorStopsAtTheFirstFailingTask() throws Exception {
        final List<String> ran = new ArrayList<>();
        final IllegalStateException failure = new IllegalStateException("second");
        Object result = run(new TaskExecutor(recorder())
                .addTask(() -> ran.add("first"))
                .addTask(() -> {
                    throw failure;
                })
                .addTask(() -> ran.add("third")));
        // The executor reports the very exception the second task threw, and the third task never
        // runs.
        assertEquals(failure, result);
        assertEquals(1, ran.size());
    }

    @Test
    public void executorWithoutTasksFails() throws Exception {
        Object result = run(new TaskExecutor(recorder()));
        // An executor with no tasks finishes with an error rather than "ok".
        assertEquals("没有任务可以执行", ((Throwable) result).getMessage());
    }

    @Test
    public void installCheckRefusesWhenTheSpaceIsShort() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ApkInfoGson.AppInfoBean apk = new ApkInfoGson.AppInfoBean.Builder("com.android.vending")
                .fileName("Phonesky").systemApp(false).build();
        // size is 40960. With room(10) the check refuses, and with room(11) it passes, so the
        // limit lies between those two values.
        apk.size = 10 * 4096;
        Host.room(10);
        Object result = run(new TaskExecutor(recorder()).addTask(new InstallBeforeCheckTask(activity, apk)));
        assertEquals("SD卡 剩余空间不足，无法安装", ((Throwable) result).getMessage());

        // results is cleared so that run() reads the second result, not the first.
        results.clear();
        Host.room(11);
        assertEquals("ok", run(new TaskExecutor(recorder()).addTask(new InstallBeforeCheckTask(activity, apk))));
    }

    @Test
    public void rebootSendsRebootToSu() throws Exception {
        File log = new File(System.getenv("SU_LOG"));
        log.delete();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Runs the reboot task with RebootListener, then checks the su log.
        new TaskExecutor(new RebootListener(activity)).addTask(new RebootTask()).execute(0);
        Host.waitFor(() -> log.exists() && Files.readAllLines(log.toPath()).contains("exit"), 10000);
        assertEquals("[reboot, exit]", Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).toString());
        // On success, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rebootFailureIsShown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Calling onFinished directly with an error shows that error's message in a dialog.
        new RebootListener(activity).onFinished(new IllegalStateException("您好像拒绝了授予ROOT权限"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("您好像拒绝了授予ROOT权限", message.getText().toString());
    }
}
