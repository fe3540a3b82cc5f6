/*
 * One getter that gives the field's display format type as text.
 */
package kd.bos.nocode.metadata;

/**
 * 有显示格式的日期类字段
 */
public interface IDateFormatSupport {

    String getFormatType();
}
