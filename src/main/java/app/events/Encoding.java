/*
 * Wraps a non-null encoding name as a value object whose equality and hash depend only on that
 * name.
 */
package app.events;

/** A named payload encoding. */
public final class Encoding {
  public final String name;

  public Encoding(String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    String otherName = ((Encoding) o).name;
    return this.name.equals(otherName);
  }

  @Override
  public final int hashCode() {
    // Derived from name alone, so encodings with equal names hash alike, as equals requires.
    return name.hashCode() ^ 0xf4243;
  }

  @Override
  public final String toString() {
    return new StringBuilder("Encoding{name=\"").append(name).append("\"}").toString();
  }
}
