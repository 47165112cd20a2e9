/*
 * Checks ZipUtils.unZip under Robolectric against a one-entry zip built on the fly in a fresh temp
 * folder. It checks three things: the entry lands under the target path; a Handler passed in
 * receives a message whose what is 10002; and an entry named with ../ is refused with ZipException
 * and writes nothing beside the target.
 */
package com.mirofen.googleinstall.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mirofen.googleinstall.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    /**
     * Writes PrebuiltGmsCore.zip into dir with one entry holding the three bytes of "apk". The
     * entry name is stored as given, so a test can pass a path such as ../evil.apk.
     */
    private static File zip(File dir, String entry) throws Exception {
        File zip = new File(dir, "PrebuiltGmsCore.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("apk".getBytes("UTF-8"));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void unzipsIntoTheTargetFolder() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File target = new File(dir, "download");
        target.mkdir();
        // With no handler passed, success is judged only by the file on disk, at the entry's own
        // relative path under target.
        ZipUtils.unZip(zip(dir, "PrebuiltGmsCore/PrebuiltGmsCore.apk"), target.getPath(), null, false, "");
        assertTrue(new File(target, "PrebuiltGmsCore/PrebuiltGmsCore.apk").isFile());
    }

    @Test
    public void reportsTheEndOfTheUnzip() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File target = new File(dir, "download");
        target.mkdir();
        List<Integer> reported = new ArrayList<>();
        // Collects the what of every message this handler receives. The test needs 10002 to be
        // among them; the order and any other messages do not matter.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reported.add(msg.what);
            }
        };
        ZipUtils.unZip(zip(dir, "PrebuiltGmsCore/PrebuiltGmsCore.apk"), target.getPath(), handler, false, "");
        assertTrue(Host.waitFor(() -> reported.contains(10002), 5000));
    }

    @Test
    public void refusesAnEntryThatLeavesTheTargetFolder() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File target = new File(dir, "download");
        target.mkdir();
        try {
            // The entry ../evil.apk resolves to dir itself, one level above target, so reaching
            // fail means unZip accepted a path outside the target.
            ZipUtils.unZip(zip(dir, "../evil.apk"), target.getPath(), null, false, "");
            fail("unzipped an entry outside the target folder");
        } catch (ZipException expected) {
            // Besides the exception, nothing may have been written at the path the entry pointed
            // to.
            assertFalse(new File(dir, "evil.apk").exists());
        }
    }
}
