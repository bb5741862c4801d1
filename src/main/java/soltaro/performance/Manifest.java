/*
 * Holds the name of the permission for force-stopping packages.
 */
package soltaro.performance;

public final class Manifest {

    public static final class permission {

        public static final String FORCE_STOP_PACKAGES = "android.permission.FORCE_STOP_PACKAGES";
    }
}
