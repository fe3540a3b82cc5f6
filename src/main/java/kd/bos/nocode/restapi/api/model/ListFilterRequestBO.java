package kd.bos.nocode.restapi.api.model;

/**
 * Whose list configuration a request asks for: app, form and user.
 */
public class ListFilterRequestBO {

    private final String appId;
    private final String formId;
    private final long userId;

    /**
     * All three fields are final and set only here; userId is a primitive, so it is never null.
     */
    public ListFilterRequestBO(String appId, String formId, long userId) {
        this.appId = appId;
        this.formId = formId;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public long getUserId() {
        return userId;
    }
}
