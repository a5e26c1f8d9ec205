// Stand-in for Play services' asynchronous task: here a task that has already succeeded with its
// result, so success listeners are called at once and failure listeners never.
package com.google.android.gms.tasks;

public final class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
