/*
 * Tests ToolsActivty's paged tool list and its download button against a Backend serving one
 * category of 25 tools. launch() opens the ROOT tools page and waits for the first page. row()
 * scrolls to a position and lays it out before returning its view, and the download helpers read
 * that row's button. Adapter positions run header at 0, tools from 1 and footer last, so tool i
 * sits at position i + 1.
 */
package com.mirofen.googleinstall.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirofen.googleinstall.Backend;
import com.mirofen.googleinstall.Host;
import com.mirofen.googleinstall.R;
import com.mirofen.googleinstall.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivtyTest {

    /**
     * Icon bytes served for every tool; the list test waits for a drawable whose intrinsic width
     * is 1.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private Application app;
    private Backend backend;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.ready();
        backend = new Backend();
        // Category metadata; the header shows the title and description joined by a newline.
        backend.put("tools/root/category.properties", "title=ROOT工具\ndescription=获取手机的最高权限");
        for (int i = 0; i < 25; i++) {
            // Names sort by their two-digit prefix; for example, i = 3 gives tools/root/03-Tool03.
            // The title shown in the row is the part after the dash, as in Tool00.
            String base = String.format("tools/root/%02d-Tool%02d", i, i);
            backend.put(base + ".apk", "apk of tool " + i);
            // Each tool gets its apk, a properties file with package name and short description,
            // and an icon.
            backend.put(base + ".properties", "packageName=com.example.tool" + i + "\nshortDesc=工具 " + i);
            backend.put(base + ".png", PNG);
        }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void launch() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ToolsActivty.launchActivity(from, "ROOT工具");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ToolsActivty activity = Robolectric.buildActivity(ToolsActivty.class, intent).setup().get();
        rv = (RecyclerView) activity.findViewById(R.id.rv_tools_list);
        // Header, a first page of 20, and the footer make 22 items before another page is
        // requested.
        assertTrue(Host.waitFor(() -> rv.getAdapter().getItemCount() == 1 + 20 + 1, 10000));
        frame();
    }

    private void frame() {
        // Advances the main looper by 100 ms so posted layout and adapter work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        // Scrolling and then idling binds the holder, so findViewHolderForAdapterPosition finds a
        // view even for a position that was off screen.
        rv.scrollToPosition(position);
        frame();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private TextView download(int position) {
        return (TextView) row(position).findViewById(R.id.tv_download);
    }

    private boolean shows(int position, String text) {
        return text.equals(download(position).getText().toString());
    }

    @Test
    public void listLoadsTwoPagesThenEnds() throws Exception {
        launch();
        ViewGroup title = (ViewGroup) row(0).findViewById(R.id.expand_text_tv);
        assertEquals("ROOT工具\n获取手机的最高权限", ((TextView) title.getChildAt(0)).getText().toString());
        View first = row(1);
        assertEquals("Tool00", text(first, R.id.tv_app_title));
        assertEquals("工具 0", text(first, R.id.tv_app_short_des));
        ImageView icon = (ImageView) first.findViewById(R.id.iv_app_icon);
        // Icons load asynchronously, so the drawable is polled.
        assertTrue(Host.waitFor(() -> icon.getDrawable().getIntrinsicWidth() == 1, 10000));
        assertEquals("Tool19", text(row(20), R.id.tv_app_title));
        // Showing the footer requests the next page, which brings the count to 1 + 25 + 1 = 27.
        row(21);
        assertTrue(Host.waitFor(() -> rv.getAdapter().getItemCount() == 1 + 25 + 1, 10000));
        assertEquals("Tool24", text(row(25), R.id.tv_app_title));
        View footer = row(26);
        // With all 25 tools loaded, the footer shows its end state instead of loading.
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_load_more_end).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.ll_load_more_loading).getVisibility());
        // waitFor returns false on timeout, so this shows no further page is added within one
        // second.
        assertFalse(Host.waitFor(() -> rv.getAdapter().getItemCount() != 1 + 25 + 1, 1000));
    }

    @Test
    public void failedPageShowsRetry() throws Exception {
        launch();
        // The proxy port is read before stop, and both proxy properties are set again afterwards.
        // The next page request therefore still goes to that local port, where the stopped backend
        // no longer answers.
        String port = System.getProperty("http.proxyPort");
        backend.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // Showing the footer requests page two, which fails.
        View footer = row(21);
        String busy = app.getString(R.string.network_busy);
        assertTrue(Host.waitFor(() -> busy.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_load_more_error).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.ll_load_more_loading).getVisibility());
        // The failed page adds nothing, so the count stays at 22.
        assertEquals(1 + 20 + 1, rv.getAdapter().getItemCount());
    }

    @Test
    public void downloadChecksMd5ThenInstalls() throws Exception {
        launch();
        TextView button = download(1);
        assertEquals("下载", button.getText().toString());
        button.performClick();
        // Only up to the download's onStarted, then a layout now: the download may end within one frame.
        for (int i = 0; i < 100 && DownloadManager.getInstance().getDownloadStatus("com.example.tool0") == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Measures and lays out directly instead of idling, so rows rebind without running more
        // queued tasks.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        View started = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_download);
        assertEquals("下载中", ((TextView) started).getText().toString());
        // While downloading, the button is disabled.
        assertFalse(started.isEnabled());
        // Once the md5 check passes, the button turns to the install label.
        assertTrue(Host.waitFor(() -> shows(1, "安装"), 10000));
        download(1).performClick();
        // One-element array so the lambda can hand the polled intent out.
        Intent[] view = new Intent[1];
        assertTrue(Host.waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        // The apk is saved under GoogleInstaller on external storage, named by the tool title plus
        // .apk.
        File apk = new File(Environment.getExternalStorageDirectory(), "GoogleInstaller/Tool00.apk");
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/vnd.android.package-archive", view[0].getType());
        assertEquals(Uri.fromFile(apk), view[0].getData());
        // The saved file holds exactly the bytes served for tool 0.
        assertArrayEquals("apk of tool 0".getBytes("UTF-8"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void wrongMd5FailsTheDownload() throws Exception {
        launch();
        // Replaced after the list was loaded, so Tool01's listed md5 no longer matches; Tool01
        // sits at position 2.
        backend.put("tools/root/01-Tool01.apk", "not the listed apk");
        download(2).performClick();
        assertTrue(Host.waitFor(() -> shows(2, "下载失败"), 10000));
        // A failed md5 check leaves no apk saved under the tool's name.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GoogleInstaller/Tool01.apk").exists());
    }
}
