/*
 * Adds a status code to the field control, starting at FieldStatusEnum NORMAL; FormMetadataUtils
 * reads it to find hidden and new fields.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.ext.constant.FieldStatusEnum;

/**
 * 无代码字段控件：status 为字段状态（1 可编辑，4 新增…）
 */
public class NoCodeFieldAp extends FieldAp {

    private String status = FieldStatusEnum.NORMAL.getCode();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
