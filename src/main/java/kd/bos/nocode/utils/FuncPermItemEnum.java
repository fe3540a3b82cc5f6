package kd.bos.nocode.utils;

/**
 * 无代码功能权限项：查看、编辑、新增、删除
 */
public enum FuncPermItemEnum {
    view("view"),
    edit("edit"),
    input("input"),
    delete("delete");

    /**
     * Each id equals its constant's name. Permission maps are looked up by this id.
     */
    private final String id;

    FuncPermItemEnum(String id) {
        this.id = id;
    }

    /** The permission item's id in role permissions. */
    public String getId() {
        return id;
    }
}
