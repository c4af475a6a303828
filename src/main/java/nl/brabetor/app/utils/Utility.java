/*
 * Null-safe emptiness test: a null collection counts as empty, the same as one without elements.
 */
package nl.brabetor.app.utils;

import java.util.Collection;

public final class Utility {
    private Utility() {}

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
