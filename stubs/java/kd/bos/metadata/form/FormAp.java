// Stand-in for the host platform's root control of a form: the form's plugins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp extends ContainerAp<Object> {
    private List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }
}
