package app.collections;

/**
 * Argument checks shared by the Java classes.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /** Throws for a parameter that must not be null. */
    public static void paramIsNull(String name) {
        // Always throws; it never returns normally.
        throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Null equals only null; otherwise first's equals decides, so the order of the arguments
        // can matter.
        return first == null ? second == null : first.equals(second);
    }
}
