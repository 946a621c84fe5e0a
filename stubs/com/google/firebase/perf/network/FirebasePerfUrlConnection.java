/*
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf, a monitoring
 * service, not served): hands back the connection it is given.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
