package com.cyrara.app;

public final class Manifest {
    /**
     * Holds permission name constants. The C2D_MESSAGE name sits under the com.cyrara.resource
     * package, not com.cyrara.app.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyrara.resource.permission.C2D_MESSAGE";
    }
}
