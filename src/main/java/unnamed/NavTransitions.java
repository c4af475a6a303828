package unnamed;

/** Per-graph transitions; a null config keeps the host's. */
public final class NavTransitions {
    private NavTransitions() {
    }

    public static final class Config {
        public final NavGraphTransitions transitions;

        public Config(NavGraphTransitions transitions) {
            this.transitions = transitions;
        }
    }
}
