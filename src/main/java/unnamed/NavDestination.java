package unnamed;

/** One screen of the host. */
public interface NavDestination extends RouteSpec {
}
