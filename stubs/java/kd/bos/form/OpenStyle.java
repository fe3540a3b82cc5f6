// Stand-in for the host platform's open style of a form: how it is shown (the stand-in opens every
// form in a main tab page).
package kd.bos.form;

public class OpenStyle {

    public ShowType getShowType() {
        return ShowType.MainNewTabPage;
    }
}
