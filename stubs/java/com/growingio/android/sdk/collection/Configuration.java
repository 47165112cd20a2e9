// Stand-in for the GrowingIO analytics SDK's configuration: only the members this app calls.
package com.growingio.android.sdk.collection;

public class Configuration {
    public Configuration(String projectId) {
    }

    public Configuration setURLScheme(String urlScheme) {
        return this;
    }

    public Configuration useID() {
        return this;
    }

    public Configuration trackAllFragments() {
        return this;
    }
}
