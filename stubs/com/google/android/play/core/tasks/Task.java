// Stand-in for Play Core (com.google.android.play:core): Play Core's own task type (not the Play
// services one). Listeners are called on the main thread.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {

    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);

    public abstract Task<ResultT> addOnFailureListener(OnFailureListener listener);
}
