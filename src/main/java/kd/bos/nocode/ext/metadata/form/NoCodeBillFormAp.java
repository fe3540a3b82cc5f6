/*
 * Extends the bill form root control with three text settings that are stored and returned exactly
 * as given; nothing here parses or checks their JSON.
 */
package kd.bos.nocode.ext.metadata.form;

import kd.bos.metadata.form.BillFormAp;

/**
 * 无代码单据根控件：表单设置、系统功能设置、编号设置（均为 JSON 文本）
 */
public class NoCodeBillFormAp extends BillFormAp {

    /**
     * General form setting text; null until set.
     */
    private String setting;
    private String sysSetting;
    private String billNoSetting;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    /** e.g. {"System_CategoryRecordInfo":false,"System_CategoryBillNo":true} */
    public String getSysSetting() {
        return sysSetting;
    }

    public void setSysSetting(String sysSetting) {
        this.sysSetting = sysSetting;
    }

    /** e.g. {"billNoPrefix":"SO","billNoYMD":true,"billNoHMS":false,"billNoRandomNum":4,"billNoPreview":"SO20240101 0001"} */
    public String getBillNoSetting() {
        return billNoSetting;
    }

    public void setBillNoSetting(String billNoSetting) {
        this.billNoSetting = billNoSetting;
    }
}
