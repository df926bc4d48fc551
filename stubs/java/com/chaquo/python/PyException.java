// Stand-in for Chaquopy's PyException (bridge handing on to Debian's python3): a Python error as "Type: message".
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
