/*
 * Pairs a name with a flag; the flag is boxed from a primitive, so getFlag never returns null.
 */
package com.velrovia.apps.android.conference.lib.util;

public class NamedFlag {
    private String name;
    private Boolean flag;

    public NamedFlag(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public Boolean getFlag() {
        return flag;
    }
}
