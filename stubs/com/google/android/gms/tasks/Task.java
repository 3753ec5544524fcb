// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which no
// registry here serves. Not the real library: this is only a task that has already succeeded.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    /** A task that has already succeeded with the given result. */
    public Task(T result) {
        this.result = result;
    }

    /** The task has already succeeded, so the listener is called at once on the calling thread. */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** The task never fails, so the listener is never called. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
