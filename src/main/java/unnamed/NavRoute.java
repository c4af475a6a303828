package unnamed;

/** A concrete route to navigate to (no placeholders left). */
public interface NavRoute {
    String getRoute();
}
