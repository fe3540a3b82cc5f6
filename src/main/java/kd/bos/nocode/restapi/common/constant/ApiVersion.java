package kd.bos.nocode.restapi.common.constant;

/**
 * Versions of the REST API. The name is the URL prefix with its trailing slash, e.g. "v2/".
 */
public enum ApiVersion {
    ONE("v1/"),
    TWO("v2/");

    private final String name;

    ApiVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The version of a URL segment such as "v2" (with or without its slash); null when none matches.
     */
    public static ApiVersion getApiVersion(String version) {
        // version must not be null. The comparison ignores case, so "v2", "V2" and "V2/" all give
        // TWO.
        String prefix = version.endsWith("/") ? version : version + "/";
        for (ApiVersion apiVersion : values()) {
            if (apiVersion.name.equalsIgnoreCase(prefix)) {
                return apiVersion;
            }
        }
        // An unknown segment such as "v3" gives null, not an exception.
        return null;
    }
}
