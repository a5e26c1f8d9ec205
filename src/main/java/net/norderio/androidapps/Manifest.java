/*
 * Holds the name of the custom C2D_MESSAGE permission as a string constant.
 */
package net.norderio.androidapps;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.qiuandei.bellatips.permission.C2D_MESSAGE";
    }
}
