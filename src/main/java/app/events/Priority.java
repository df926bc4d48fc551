package app.events;

/** Delivery priority of an Event. */
public enum Priority {
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
