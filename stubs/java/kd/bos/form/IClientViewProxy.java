// Stand-in for the host platform's client proxy: collects the actions a view sends to the browser.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    /** The actions sent so far, each as {"a": name, "p": param}, in order. */
    List<Map<String, Object>> getActionResult();
}
