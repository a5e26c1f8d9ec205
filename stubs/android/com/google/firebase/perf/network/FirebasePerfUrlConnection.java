// Stand-in for Firebase Performance Monitoring's URL connection wrapper: without a monitoring
// service nothing is measured, so the connection is handed back as it was given.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
