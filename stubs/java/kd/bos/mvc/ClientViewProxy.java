// Stand-in for the host platform's client proxy: keeps the actions a view sends, for the caller to
// read back instead of a browser.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        Map<String, Object> action = new HashMap<>(2);
        action.put("a", actionName);
        action.put("p", param);
        actions.add(action);
    }

    @Override
    public List<Map<String, Object>> getActionResult() {
        return actions;
    }
}
