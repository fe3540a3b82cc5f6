// Stand-in for the host platform's hyperlink control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HyperlinkAp extends ControlAp<Object> {
    private String linkUrl;

    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
}
