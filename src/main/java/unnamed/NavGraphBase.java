package unnamed;

/** Base of the graph classes. */
public abstract class NavGraphBase {
}
