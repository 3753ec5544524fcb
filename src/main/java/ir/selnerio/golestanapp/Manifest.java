/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ir.selnerio.golestanapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.selnerio.golestanapp.permission.C2D_MESSAGE";
    }
}
