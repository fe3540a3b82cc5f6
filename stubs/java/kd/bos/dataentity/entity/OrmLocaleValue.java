// Stand-in for the host platform's stored multi-language value: language id to text, as a
// multi-language property of a DynamicObject holds it.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class OrmLocaleValue extends HashMap<String, String> {

    public OrmLocaleValue() {
    }

    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
