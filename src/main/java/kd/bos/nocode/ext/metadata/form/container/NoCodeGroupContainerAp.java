package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/**
 * 无代码分组容器
 */
public class NoCodeGroupContainerAp extends ContainerAp<Object> {
}
