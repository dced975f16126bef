// Stand-in for Play Core (com.google.android.play:core): called with the exception of a failed task.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
