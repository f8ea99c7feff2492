// Stand-in for a command of the Windows service tool (called only on Windows by c/ServiceControl.java).
// There is no service to control here: it returns at once.
package ru.centerinform.a.a;

public final class c {

    private c() {
    }

    public static void a(final String[] args) throws ru.centerinform.a.d {
        // no Windows service here
    }
}
