// Stand-in for Firebase Performance Monitoring's app start trace: the app reports its activities'
// create/start/resume moments; there is no monitoring service here, so the calls record nothing.
package com.google.firebase.perf.metrics;

public final class AppStartTrace {

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
