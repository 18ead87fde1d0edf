/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.tellenex.LastStand;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tellenex.LastStand.permission.C2D_MESSAGE";
    }
}
