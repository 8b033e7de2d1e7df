/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package ixdadex.hobotnica.com.ixdadex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ixdadex.hobotnica.com.ixdadex.permission.C2D_MESSAGE";
    }
}
