/*
 * Renames the app menu entry that points at a form. The name is null-checked, passed through the
 * XSS cleaner and capped at 50 characters. The first matching menu is then updated and the whole
 * app metadata saved.
 */
package kd.bos.nocode.internalapi.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.internalapi.AppMenuService;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 关于应用菜单的服务.
 *
 */
public class AppMenuServiceImpl implements AppMenuService {

    /**
     * 更新应用中(appId) 的某个菜单(formId) 的名称(name).
     *
     * @param appId  表示应用的id.
     * @param formId 表示表单id.
     * @param name   表示菜单名称.
     */
    @Override
    public void updateMenuName(String appId, String formId, String name) {
        Objects.requireNonNull(appId, "appId cannot be null");
        Objects.requireNonNull(formId, "formId cannot be null");
        Objects.requireNonNull(name, "name cannot be null");

        name = StringUtil.cleanXSSParam(name);
        // A name over 50 characters keeps its first 47 plus "...", so a 60-character name ends up
        // exactly 50 long.
        name = name.length() > 50 ? name.substring(0, 47) + "..." : name;
        LocaleString menuName = new LocaleString(name);

        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
        // Only the first menu with an equal form id is renamed; with no match nothing is saved.
        appMetadata.getAppMenus()
                .stream()
                .filter(menu -> Objects.equals(formId, menu.getFormId()))
                .findFirst()
                .ifPresent(menu -> {
                    menu.setName(menuName);
                    AppMetaServiceHelper.save(appMetadata);
                });
    }
}
