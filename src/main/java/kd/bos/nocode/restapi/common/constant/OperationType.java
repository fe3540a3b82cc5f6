/*
 * Lists the operations the REST API knows, each with the form operation key used to run it and a
 * display name.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * Operations a REST API request asks for: the form operation key and the operation's name.
 */
public enum OperationType {
    QUERY("query", "查询"),
    TREE_QUERY("treequery", "树形查询"),
    SAVE("save", "保存"),
    DELETE("delete", "删除"),
    APPENDENTRYROWS("appendentryrows", "新增分录行"),
    DELETEENTRYROWS("deleteentryrows", "删除分录行"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    ENABLE("enable", "启用"),
    DISABLE("disable", "禁用"),
    IMAGE("image", "上传图片"),
    ATTACHMENT("attachment", "上传附件"),
    BATCH("batch", "批量接口"),
    PRINT("print", "单据打印");

    /**
     * Keys are lower case with no separator, e.g. TREE_QUERY has "treequery"; no method here maps
     * a key back to a constant.
     */
    private final String op;
    private final String name;

    OperationType(String op, String name) {
        this.op = op;
        this.name = name;
    }

    public String getOp() {
        return op;
    }

    public String getName() {
        return name;
    }
}
