package primary;

/** The primary shared instance held by SharedHolder. */
public final class PrimaryComponent {
    public PrimaryComponent() {}
}
