// Stand-in for the XML-RPC library's call value (org.caltetec.android.c): a method name and its parameters.
package org.caltetec.android;

import java.util.List;

public class c {
    private final String name;
    private final List<Object> params;

    public c(String name, List<Object> params) {
        this.name = name;
        this.params = params;
    }

    /** The method name. */
    public String a() {
        return name;
    }

    /** The parameters in order. */
    public List<Object> b() {
        return params;
    }
}
