// Stand-in for Chaquopy's PyObject, handing on to Debian's python3: a module, or a call result (bool/int/float/str).
package com.chaquo.python;

public class PyObject {
    private final Python py;
    private final String module;
    private final String type;
    private final Object value;

    PyObject(Python py, String module, String type, Object value) {
        this.py = py;
        this.module = module;
        this.type = type;
        this.value = value;
    }

    /** Calls module.name(*args); a Python None comes back as null. */
    public PyObject callAttr(String name, Object... args) {
        if (module == null) throw new PyException("AttributeError: only module attributes can be called");
        return py.call(module, name, args);
    }

    public boolean toBoolean() {
        if (!"bool".equals(type)) throw new ClassCastException("Cannot convert " + type + " object to boolean");
        return (Boolean) value;
    }

    public int toInt() {
        if (!"int".equals(type)) throw new ClassCastException("Cannot convert " + type + " object to int");
        return ((Number) value).intValue();
    }

    @Override
    public String toString() {
        if (module != null) return "<module '" + module + "'>";
        if ("bool".equals(type)) return (Boolean) value ? "True" : "False";
        return String.valueOf(value);
    }
}
