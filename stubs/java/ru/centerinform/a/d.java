// Stand-in for the Windows service tool's failure: an exception that carries the tool's exit code.
package ru.centerinform.a;

public class d extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public d(final int code) {
        super("Service tool exit code " + code);
        this.code = code;
    }

    public int a() {
        return this.code;
    }
}
