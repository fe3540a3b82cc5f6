package kd.bos.nocode.property;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引用单据字段（单选、多选）的运行时属性
 */
public interface INoCodeRefBillProp {

    /** The referenced form. */
    String getBillEntityId();

    /** The referenced form's fields shown for a record, comma separated. */
    String getPropsDisplay();

    /** The referenced records whose ids are listed (comma separated), with the given fields. */
    default DynamicObject[] loadRefBillObjects(String pks, String selectProperties) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(getBillEntityId());
        // Blank parts are skipped, so "1,,2" gives two ids; each is converted to the form's pk
        // type so the "in" filter compares like types.
        List<Object> ids = Arrays.stream(pks.split(",")).filter(StringUtils::isNotBlank)
                .map(pk -> NcEntityTypeUtil.convertPKValueType(type, pk)).collect(Collectors.toList());
        // Ids with no record are absent from the result.
        return BusinessDataServiceHelper.load(type.getName(), selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** The key of the table listing the chosen records, or null when the field shows none. */
    String getRefTableKey();
}
