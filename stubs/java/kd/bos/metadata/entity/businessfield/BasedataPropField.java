// Stand-in for the host platform's field that shows a property of a reference field's record.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
}
