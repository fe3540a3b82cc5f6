package kd.bos.nocode.restapi.api.sys;

/**
 * Form ids that address the platform's own services rather than a form of an app. NONE is every
 * other form id.
 */
public enum SysServiceFormId {
    NONE(""),
    COMMON("common"),
    FILTER_CONFIG("bos_nocode_filterconfig");

    private final String name;

    SysServiceFormId(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The system form with this id, ignoring case; NONE for any other id, null or blank included.
     */
    public static SysServiceFormId parse(String formId) {
        for (SysServiceFormId id : values()) {
            // NONE is skipped so it comes back only as the fallback, never by a match;
            // equalsIgnoreCase on null is false, so a null id gives NONE.
            if (id != NONE && id.name.equalsIgnoreCase(formId)) {
                return id;
            }
        }
        return NONE;
    }
}
