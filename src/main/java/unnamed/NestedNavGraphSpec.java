package unnamed;

/** A graph without arguments nested in another graph. */
public interface NestedNavGraphSpec extends NavGraphSpec {
}
