package kd.bos.nocode.internalapi;

import kd.bos.nocode.internalapi.impl.AppMenuServiceImpl;

/**
 * 关于应用菜单的服务.
 *
 */
public interface AppMenuService {

    /**
     * 创建 AppMenuService 的实例.
     *
     * @return AppMenuService 的实例
     */
    static AppMenuService create() {
        // Each call returns a new AppMenuServiceImpl; the implementation keeps no state between
        // calls.
        return new AppMenuServiceImpl();
    }

    /**
     * 更新应用中(appId) 的某个菜单(formId) 的名称(name).
     *
     * @param appId  表示应用的id.
     * @param formId 表示表单id.
     * @param name   表示菜单名称.
     */
    void updateMenuName(String appId, String formId, String name);
}
