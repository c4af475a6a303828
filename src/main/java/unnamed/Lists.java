/*
 * Gives Java callers short list factories, each delegating to java.util.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        // Arrays.asList returns a fixed-size list backed by the array: set works, but add and
        // remove throw.
        return Arrays.asList(elements);
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }
}
