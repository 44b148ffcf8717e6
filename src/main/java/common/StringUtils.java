package common;

import kotlin.UninitializedPropertyAccessException;

public final class StringUtils {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Throws for a property that was read before it was ever set. */
    public static void fail(String propertyName) {
        throw new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }
}
