/*
 * Exposes the package's custom C2D_MESSAGE permission string as a compile-time constant.
 */
package com.dalrevia.hotelteam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalrevia.hotelteam.permission.C2D_MESSAGE";
    }
}
