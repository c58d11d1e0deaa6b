// Stand-in for Google Play services' ConnectionResult (not served from the registries): only what the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
