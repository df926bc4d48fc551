package secondary;

/** The secondary shared instance held by SharedHolder. */
public final class SecondaryComponent {
    public SecondaryComponent() {}
}
