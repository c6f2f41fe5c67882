/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException, which the Google API
 * client names in its catch clauses; the stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private GooglePlayServicesAvailabilityException() {
        super(null, null);
    }
}
