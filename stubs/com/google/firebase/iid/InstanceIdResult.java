/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid, not served): the token that
 * FirebaseInstanceId.getInstanceId() yields.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
