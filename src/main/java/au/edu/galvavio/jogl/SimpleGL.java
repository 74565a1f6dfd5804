/*
 * Holds one fact about the library, its version, returned as a constant string literal.
 */
package au.edu.galvavio.jogl;

/**
 * Facts about the SimpleGL library itself.
 */
public class SimpleGL {

    /**
     * @return the version of this library, the same as in pom.xml
     */
    public static String getVersion() {
        return "1.0";
    }

}
