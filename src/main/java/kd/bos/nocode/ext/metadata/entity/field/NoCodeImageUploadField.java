/*
 * Describes an image field as a multi-select base-data field over bd_attachment, using the same
 * NoCodeAttachmentProp as the attachment field. The allowed file types and the default pictures
 * are only stored here.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * 无代码图片字段：图片（bd_attachment）存于字段自己的表
 */
public class NoCodeImageUploadField extends MulBasedataField implements IAttachmentField {

    private String imageFileType;
    private String pictureDefValue;

    /**
     * Set at creation, so each instance starts out referring to bd_attachment.
     */
    public NoCodeImageUploadField() {
        setBaseEntityId("bd_attachment");
    }

    public String getImageFileType() {
        return imageFileType;
    }

    public void setImageFileType(String imageFileType) {
        this.imageFileType = imageFileType;
    }

    public String getPictureDefValue() {
        return pictureDefValue;
    }

    public void setPictureDefValue(String pictureDefValue) {
        this.pictureDefValue = pictureDefValue;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        return new NoCodeAttachmentProp();
    }
}
