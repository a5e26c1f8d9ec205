// Stand-in for Firebase App Indexing's index: there is no on-device index service here, so updates
// and removals are accepted, change nothing and report success.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;

public final class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... items) {
        return new Task<>(null);
    }

    public Task<Void> remove(String... urls) {
        return new Task<>(null);
    }

    public Task<Void> removeAll() {
        return new Task<>(null);
    }
}
