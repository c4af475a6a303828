package unnamed;

public final class RouteFactory {
    private RouteFactory() {
    }

    public static NavRoute create(String route) {
        return new Direction(route);
    }
}
