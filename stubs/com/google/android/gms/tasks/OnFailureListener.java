// Stand-in for Google Play services' OnFailureListener (play-services-tasks), which no registry
// here serves. Not the real library.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
