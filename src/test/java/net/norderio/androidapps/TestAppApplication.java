/*
 * Gives the Facebook SDK a private, unbounded pool of daemon threads before the inherited start
 * runs.
 */
package net.norderio.androidapps;

import com.facebook.FacebookSdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application that every test (and the README's start) runs: Robolectric picks a class named
 * Test plus the manifest's application class. Before the Facebook SDK talks to Facebook's server,
 * its background jobs (the install report, the deferred app link of the start) bind to the Play
 * services advertising-id service and wait for it; under Robolectric nothing answers, so each job
 * waits for ever. By default those jobs take the AsyncTask threads, and after a few app starts no
 * thread is left for the app's own calls to the stand-in server. Here they wait on threads of
 * their own instead.
 */
public class TestAppApplication extends AppApplication {

    /**
     * A cached pool adds a new thread whenever all are busy, so jobs that never finish cannot
     * starve later ones.
     */
    private static final ExecutorService FACEBOOK_JOBS = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "Facebook SDK job");
        // Daemon threads, so the blocked jobs cannot keep the JVM alive after the tests end.
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onCreate() {
        // This comes before super.onCreate(), so SDK jobs launched during the inherited start
        // already run on this pool.
        FacebookSdk.setExecutor(FACEBOOK_JOBS);
        super.onCreate();
    }
}
