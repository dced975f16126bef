// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the result of asking for the
// install's identity, holding its messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
