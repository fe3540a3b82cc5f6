/*
 * Resolves formula variables for a no-code form row by extending the platform expression context.
 * tryGetValue first handles dotted keys whose first segment is a reference-bill or
 * reference-bill-table field. These produce comma-joined values and record the referenced primary
 * keys, field key and bill entity id in varValMap for callers to read afterwards. Plain reference
 * fields yield their primary key. Other keys fall through to the row data model, which turns empty
 * attachment collections into null.
 */
package kd.bos.nocode.expression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public class NoCodeBOSExpressionContext extends BOSExpressionContext {
    /**
     * Filled by tryGetValue with the keys mulRefBillValue, propKey and billEntityId; each dotted
     * reference lookup overwrites the earlier entries, so the map reflects only the latest such
     * key.
     */
    Map<String, String> varValMap = new HashMap<>();

    public Map<String, String> getVarValMap() {
        return varValMap;
    }

    public NoCodeBOSExpressionContext(RowDataModel rowDataModel) {
        super(rowDataModel);
    }

    public Boolean tryGetValue(String key, OutValue<Object> value) {
        MainEntityType mainEntityType = this.getRowDataModel().getMainEntityType();
        boolean flag = true;
        DynamicProperty property = mainEntityType.getProperty(key);
        // A key with no direct property but with a dot, such as "ref.name", is read as a reference
        // field followed by a field on the referenced bill.
        if(property == null && key.contains(".")) {
            String[] fields = key.split("\\.");
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType, fields[0]);
            if(prop instanceof INoCodeRefBillProp) {
                INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) mainEntityType.getProperty(fields[0]);
                Object sPks = "";
                // Multi-reference values are passed on as stored, while a single reference yields
                // the primary key of the referenced object, or null when it is unset.
                if(refBillProp instanceof NoCodeMulRefBillProp){
                    sPks = this.getRowDataModel().getValue(fields[0]);
                } else if(refBillProp instanceof RefBillProp){
                    sPks =
                            this.getRowDataModel().getValue(fields[0]) == null ? null
                                    : ((DynamicObject)this.getRowDataModel().getValue(fields[0])).getPkValue();
                }
                // With no referenced keys the result is an empty string, but varValMap is still
                // filled so callers know which bill and field were asked for.
                if(StringUtils.isBlank(sPks)){
                    value.set("");
                    varValMap.put("mulRefBillValue", "");
                    varValMap.put("propKey", fields[1]);
                    varValMap.put("billEntityId", refBillProp.getBillEntityId());
                    return true;
                }
                assert fields.length > 1;

                if (refBillProp != null && fields != null && sPks != null && fields.length > 1) {
                    DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(), fields[1]);
                    StringBuilder res = new StringBuilder();
                    for (DynamicObject refDynObj : refDynObjs) {
                        // Each referenced object's field value is unwrapped and followed by a
                        // comma; for values A and B this builds "A,B,", and the trim below leaves
                        // "A,B".
                        res.append(NcEntityTypeUtil.getOriginalValue(refDynObj.get(fields[1]))).append(",");
                    }
                    if (res.length() > 0) {
                        res = new StringBuilder(res.substring(0, res.length() - 1));
                    }
                    //记录关联单据的主键、引用字段及单据实体标识
                    varValMap.put("mulRefBillValue", sPks.toString());
                    varValMap.put("propKey", fields[1]);
                    varValMap.put("billEntityId", refBillProp.getBillEntityId());
                    value.set(res.toString());
                    return true;
                }else{
                    throw new RestApiException("illegal args");
                }
            }else  if (prop instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp table = (NoCodeRefBillTableProp) prop;
                DynamicObjectCollection rows = (DynamicObjectCollection)this.getRowDataModel().getModel().getValue(table.getName());
                // Each table row's primary key goes through String.valueOf and is joined with
                // commas, so rows with keys 1 and 2 give "1,2".
                List<String> pks = rows.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
                value.set(String.join(",", pks));
                varValMap.put("mulRefBillValue", String.join(",", pks));
                // The bill entity id comes from the reference field named by the table's
                // refBillKey, not from the table property itself.
                INoCodeRefBillProp bill = (INoCodeRefBillProp)this.getRowDataModel().getModel().getProperty(table.getRefBillKey());
                // propKey drops the last underscore and everything after it, so "name_1" becomes
                // "name"; a segment with no underscore makes substring throw. Unlike the reference
                // branch, this one does not return, so execution continues to the row model lookup
                // below, which also receives value and supplies the returned flag.
                varValMap.put("propKey", fields[1].substring(0, fields[1].lastIndexOf("_")));
                varValMap.put("billEntityId", bill.getBillEntityId());
            }

        }else{
            // A direct reference field yields its primary key as a string, or an empty string when
            // the field is unset or the key itself is null.
            if(property instanceof NoCodeRefBillProp) {
                Object sPks =
                        this.getRowDataModel().getValue(key) == null ? ""
                                : ((DynamicObject)this.getRowDataModel().getValue(key)).getPkValue();
                value.set(Objects.isNull(sPks) ? "" : sPks.toString());
                return true;
            }else if(property instanceof NoCodeMulRefBillProp){
                // A multi-reference value is passed through as is, or replaced by an empty string
                // when it is unset.
                Object sPks = this.getRowDataModel().getValue(key) == null ? "" : this.getRowDataModel().getValue(key);
                value.set(sPks);
                return true;
            }
        }
        // All remaining keys are resolved by the row data model, and its success flag is what this
        // method returns.
        flag = this.getRowDataModel().tryGetValue(key, value);
         // An attachment field holding an empty collection is reported as null, so formulas see no
         // value instead of an empty list; the cast assumes the model stored a
         // MulBasedataDynamicObjectCollection.
         if(property instanceof NoCodeAttachmentProp){
            MulBasedataDynamicObjectCollection cols = (MulBasedataDynamicObjectCollection)value.get();
            if(cols.size() == 0){
                value.set(null);
            }
        }
        return flag;
    }
}
