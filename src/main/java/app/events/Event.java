package app.events;

/** An event carrying a payload and a delivery priority; its code is always null. */
public final class Event {
  public final Object payload;
  public final Priority priority;

  public Event(Object payload, Priority priority) {
    // equals and hashCode call methods on payload and priority, so a null one is rejected here
    // instead of failing later in a hash lookup.
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.payload = payload;
    this.priority = priority;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event other = (Event) o;
      // Events are equal only when both payload and priority are equal; the absent code never
      // takes part.
      return payload.equals(other.payload) && priority.equals(other.priority);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // The null code contributes 0, leaving only the seed multiplied through.
    int h = (1000003 * 1000003 ^ payload.hashCode()) * 1000003;
    return priority.hashCode() ^ h;
  }

  @Override
  public final String toString() {
    return "Event{code=null, payload=" + payload + ", priority=" + priority + "}";
  }
}
