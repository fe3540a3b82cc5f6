// Stand-in for the host platform's kinds of code rule parts: fixed text, system date/time and serial
// number, each with the text kept in a rule entry's attributetype.
package kd.bos.coderule.enums;

public enum CodeRuleEntryTypeEnum {
    TYPE_FIX_TEXT("1"),
    TYPE_SYSTEM_TIME_FIELD("2"),
    TYPE_SEQ("3");

    private final String typeStr;

    CodeRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }
}
