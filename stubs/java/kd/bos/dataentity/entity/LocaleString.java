// Stand-in for the host platform's multi-language text: a map from language id to text; toString gives
// the current language's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, String value) {
        put(localeId, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    /** The current language's text; when it has none, the first text held. */
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    public String getItem(String localeId) {
        return get(localeId);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    /** The current text of another multi-language text, under the language given. */
    public LocaleString(String localeId, LocaleString value) {
        put(localeId, value == null ? null : value.getLocaleValue());
    }
}
