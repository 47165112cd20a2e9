/*
 * Runs a BackendServer on a port chosen by the system, with a temporary data folder that tests
 * fill through put and components. The constructor points the JVM's http.proxyHost and
 * http.proxyPort at that port, so HTTP requests that follow these proxy settings go to the server.
 * stop shuts the server down and clears both properties, so later code in the same JVM no longer
 * uses them.
 */
package com.mirofen.googleinstall;

import com.mirofen.googleinstall.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend stand-in on a free loopback port, with a data folder the test fills; the JVM's HTTP
 * proxy points the app's hosts at it.
 */
public class Backend {

    /**
     * Parallel arrays: the component at index i has the package name at index i.
     */
    public static final String[] COMPONENTS = {"GoogleServicesFramework", "GoogleLoginService",
            "PrebuiltGmsCore", "Phonesky"};
    public static final String[] PACKAGES = {"com.google.android.gsf", "com.google.android.gsf.login",
            "com.google.android.gms", "com.android.vending"};

    public final File data;
    private final BackendServer server;

    public Backend() throws IOException {
        data = Files.createTempDirectory("backend").toFile();
        // Port 0 lets the system pick a free port, which getPort then reports.
        server = BackendServer.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * Writes the bytes to a path relative to data, creating parent folders and replacing any
     * existing file.
     */
    public File put(String path, byte[] bytes) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    public File put(String path, String text) throws IOException {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The four Google components; PrebuiltGmsCore comes zipped with its apk in a folder. */
    public void components() throws IOException {
        // packages.properties gets one line per component, for example
        // "Phonesky=com.android.vending". Each apk except PrebuiltGmsCore holds its own component
        // name as text.
        StringBuilder packages = new StringBuilder();
        for (int i = 0; i < COMPONENTS.length; i++) {
            packages.append(COMPONENTS[i]).append('=').append(PACKAGES[i]).append('\n');
            if (!COMPONENTS[i].equals("PrebuiltGmsCore")) {
                put("google/" + COMPONENTS[i] + ".apk", COMPONENTS[i]);
            }
        }
        put("google/packages.properties", packages.toString());
        // PrebuiltGmsCore goes into a zip instead, whose single entry is
        // PrebuiltGmsCore/PrebuiltGmsCore.apk.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("PrebuiltGmsCore/PrebuiltGmsCore.apk"));
            out.write("PrebuiltGmsCore".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        put("google/PrebuiltGmsCore.zip", zip.toByteArray());
    }

    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
