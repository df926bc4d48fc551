/*
 * Holds one PrimaryComponent and one SecondaryComponent in static final fields, shared by any code
 * that reads them.
 */
package app.holder;

import primary.PrimaryComponent;

import secondary.SecondaryComponent;

/** Shared static instances. */
public abstract class SharedHolder {
    /**
     * Class initialization builds both fields in declaration order, so primary exists before
     * secondary's constructor runs.
     */
    public static final PrimaryComponent primary = new PrimaryComponent();
    public static final SecondaryComponent secondary = new SecondaryComponent();
}
