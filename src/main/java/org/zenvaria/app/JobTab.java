package org.zenvaria.app;

import org.json.JSONObject;

/** Implemented by each tab that renders live job state. */
public interface JobTab {
  /**
   * Called with the latest job-state object so the tab can redraw from it.
   */
  void render(JSONObject s);
}
