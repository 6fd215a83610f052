/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package br.com.dalnorix.basewebview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=  "br.com.oxapp.permission.C2D_MESSAGE";
    }
}
