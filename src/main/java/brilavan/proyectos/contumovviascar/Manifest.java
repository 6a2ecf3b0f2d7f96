/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package brilavan.proyectos.contumovviascar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="brilavan.proyectos.contumovviascar.permission.C2D_MESSAGE";
    }
}
