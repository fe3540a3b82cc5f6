package kd.bos.nocode.restapi.api.model;

/**
 * Whose list configuration a request asks for: app, form and user.
 */
public class ListFilterRequestBO {

    private String appId;
    private String formId;
    private long userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
