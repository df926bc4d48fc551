package util;

import android.widget.EditText;

/** Text helpers for input fields. */
public final class PathJoiner {
    private PathJoiner() {}

    /** The field's current text as a String. */
    public static String textOf(EditText field) {
        return field.getText().toString();
    }
}
