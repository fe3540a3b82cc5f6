package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/**
 * 无代码附件（图片）字段属性：附件存于字段自己的表
 */
public class NoCodeAttachmentProp extends AttachmentProp implements NoCodeProp {
}
