/*
 * Gives Java code the package's C2D_MESSAGE permission name as a constant.
 */
package com.lanvavia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvavia.permission.C2D_MESSAGE";
    }
}
