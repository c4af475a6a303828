package unnamed;

public final class RouteUtils {
    private RouteUtils() {
    }

    /** The part of a destination's route after its base route (its argument placeholders or values). */
    public static String joinRoutes(String route, String baseRoute) {
        return route.startsWith(baseRoute) ? route.substring(baseRoute.length()) : route;
    }
}
