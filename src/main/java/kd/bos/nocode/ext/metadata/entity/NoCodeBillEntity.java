/*
 * Root entity of a no-code bill; the entity type it builds is a NoCodeBillEntityType rather than a
 * plain MainEntityType.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;

/**
 * 无代码单据实体：无代码单据的根实体
 */
public class NoCodeBillEntity extends BillEntity {

    @Override
    public MainEntityType createEntityType() {
        return new NoCodeBillEntityType();
    }
}
