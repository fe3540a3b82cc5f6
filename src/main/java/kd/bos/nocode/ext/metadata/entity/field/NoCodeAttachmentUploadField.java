/*
 * Describes an attachment field as a multi-select base-data field over bd_attachment, with
 * NoCodeAttachmentProp as its runtime property. The allowed file types and the default uploads are
 * only stored here.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * 无代码附件字段：附件（bd_attachment）存于字段自己的表
 */
public class NoCodeAttachmentUploadField extends MulBasedataField implements IAttachmentField {

    private String attachmentFileType;
    private String uploadDefValue;

    /**
     * Sets the base entity at creation, so every instance refers to bd_attachment until a caller
     * sets another one.
     */
    public NoCodeAttachmentUploadField() {
        setBaseEntityId("bd_attachment");
    }

    public String getAttachmentFileType() {
        return attachmentFileType;
    }

    public void setAttachmentFileType(String attachmentFileType) {
        this.attachmentFileType = attachmentFileType;
    }

    /** The default attachments, a JSON list of {uid, name, ...}. */
    public String getUploadDefValue() {
        return uploadDefValue;
    }

    public void setUploadDefValue(String uploadDefValue) {
        this.uploadDefValue = uploadDefValue;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeAttachmentProp();
    }
}
