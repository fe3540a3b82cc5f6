package kd.bos.nocode.ext.constant;

/**
 * 设计器元素分类；系统功能设置（sysSetting）以分类名为键
 */
public enum ElementCategoryEnum {
    /** 创建信息：创建人、创建日期、修改人、修改日期 */
    System_CategoryRecordInfo,
    /** 单据编号 */
    System_CategoryBillNo
}
