/*
 * Holds one permission name string as a constant nested under `permission`.
 */
package com.galtetix.SPower;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtetix.main.permission.C2D_MESSAGE";
    }
}
