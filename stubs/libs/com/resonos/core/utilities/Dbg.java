// Replacement for the Resonos core library's Dbg (written from its callers): the debug configuration a
// CoreApplication reports.
package com.resonos.core.utilities;

public final class Dbg {
    private Dbg() {
    }

    public enum Config {
        DEBUG, RELEASE
    }
}
