/*
 * Holds the app-specific permission name for receiving C2D push messages.
 */
package com.britelin.deye;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.britelin.deye.permission.C2D_MESSAGE";
    }
}
