// Stand-in for Google Play services' OnSuccessListener (play-services-tasks), which no registry
// here serves. Not the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
