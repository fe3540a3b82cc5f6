// Example playing the host form engine (not host code the project calls): opens a NoCodeBillView on a
// saved form as a new record, sets the values given on the command line (key=value, or key#row=value
// for an entry row; key=+ adds an entry row), runs the operations named there (e.g. save), and prints
// the model's values and the actions sent to the client.
// Run: mvn -q compile exec:java@form -Dexec.args="nc_sample_order customer=ACME amount=12.5 save"
package kd.bos.mvc.example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.mvc.NoCodeBillView;

public class NoCodeBillViewExample {

    public static void main(String[] args) {
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(args[0]);
        parameter.setStatus(OperationStatus.ADDNEW);
        NoCodeBillView view = new NoCodeBillView();
        view.initialize(parameter);

        IDataModel model = view.getModel();
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            int eq = arg.indexOf('=');
            if (eq < 0) {
                view.invokeOperation(arg, OperateOption.create());
                continue;
            }
            String key = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            if ("+".equals(value)) {
                model.createNewEntryRow(key);
            } else if (key.contains("#")) {
                model.setValue(key.substring(0, key.indexOf('#')), value, Integer.parseInt(key.substring(key.indexOf('#') + 1)));
            } else {
                model.setValue(key, value);
            }
        }

        System.out.println("values: " + JSON.toJSONString(plain(model.getDataEntity()), SerializerFeature.WriteMapNullValue));
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        System.out.println("actions: " + JSON.toJSONString(proxy.getActionResult(), SerializerFeature.WriteMapNullValue));
    }

    /** A record as a map of its values (entry rows as lists of maps, references as their keys). */
    private static Map<String, Object> plain(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            Object value = prop.getValue(row);
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    rows.add(plain(item));
                }
                value = rows;
            }
            values.put(prop.getName(), value instanceof DataEntityBase ? ((DataEntityBase) value).getPkValue() : value);
        }
        return values;
    }
}
