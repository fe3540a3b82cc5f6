/*
 * Tests NoCodeCalcExprParser on formula expressions in two ways. One passes variable values
 * inline, as the head and table formula rules supply them. The other saves forms and reads values
 * from an active row, where a multi-reference field aggregates over its referenced records. The
 * cases cover the aggregate functions, blank and null values, formula errors, and the contains,
 * attachment and picture functions.
 */
package kd.bos.nocode.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.TestSupport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeCalcExprParserTest {

    /** A formula with its variable values given, as the head and table formula rules compute it. */
    private static Object calc(String expression, Map<String, Object> values) {
        // The RowDataModel has no row, so the variables come only from the given map.
        ExpressionParameter parameter = new ExpressionParameter(expression, new RowDataModel("nocode_formula_test", null));
        return NoCodeCalcExprParser.getExpressionValue(parameter, values);
    }

    /**
     * Reads the arguments as key/value pairs, two at a time, into a map.
     */
    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void assertNumber(String expected, Object actual) {
        // Compares by value so that a result's scale does not matter, and shows the actual value
        // when the check fails; a result that is not a BigDecimal fails with ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /** A formula over inline values as the head formula rule gives them; the aggregates, blanks and errors. */
    @Test
    void headFormulaOverInlineValues() {
        // "5,3, " splits into 5, 3 and a blank, so the sum is 8 and times x (2) gives 16.
        assertNumber("16", calc("sum(t.amount)*x", values("t.amount", "5,3, ", "x", 2)));
        // A blank expression evaluates to TRUE, even with no values map.
        assertEquals(Boolean.TRUE, calc(" ", null));
        Map<String, Object> v = values("a", "5,3, ", "blank", " ", "none", null, "text", "5,x");
        // The average is 8 / 2 = 4, so the blank part counts neither in the total nor in the
        // divisor.
        assertNumber("4", calc("average(a)", v));
        assertNumber("5", calc("max(a)", v));
        assertNumber("3", calc("min(a)", v));
        // count and disp count the parts, blanks included; a lone blank is one value.
        assertEquals(3, calc("count(a)", v));
        assertEquals(3, calc("disp(a)", v));
        assertEquals(1, calc("count(blank)", v));
        // A value made only of a blank sums to null, as does a missing one; count gives 0 for a
        // null value.
        assertEquals(null, calc("sum(blank)", v));
        assertEquals(null, calc("sum(none)", v));
        assertEquals(0, calc("count(none)", v));
        // A part that is not a number, such as "x", makes sum throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> calc("sum(text)", v));
        // Two arguments are not the positional form in a form's context: no bill is named.
        assertEquals("公式错误", assertThrows(KDBizException.class, () -> calc("sum(a, a)", v)).getMessage());
    }

    /** A form saved through the designer from the sample file, with the given fields in place of its own. */
    @SuppressWarnings("unchecked")
    private static String saveForm(String number, Map<String, Object>... fields) throws Exception {
        // When fields are given, they replace the sample's entity items, and each gets a
        // NoCodeFieldAp control bound by FieldId to the field's Id.
        Map<String, Object> sample = TestSupport.sample(number);
        if (fields.length > 0) {
            ((Map<String, Object>) sample.get("entitymeta")).put("Items", Arrays.asList(fields));
            ((Map<String, Object>) sample.get("formmeta")).put("Items", Arrays.stream(fields).map(f -> values("_Type_", "NoCodeFieldAp",
                    "Id", f.get("Id"), "Key", f.get("Key"), "Name", f.get("Name"), "FieldId", f.get("Id"))).collect(Collectors.toList()));
        }
        return TestSupport.save(sample);
    }

    private static Object item(String customer, String amount) {
        // Saves one item record and returns its generated primary key.
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("nc_formula_item");
        item.set("customer", customer);
        item.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item.getPkValue();
    }

    @Test
    void aggregatesOverReferencedRecords() throws Exception {
        String itemFormId = saveForm("nc_formula_item");
        // The order form gets a multi-reference field "refs" to the item form and a reference
        // table "reftable" bound to it through RefBillId.
        saveForm("nc_formula_order", values("_Type_", "NoCodeMulRefBillField", "Id", "refs", "Key", "refs", "Name", "Items",
                "BillEntityId", itemFormId, "BillEntityIdEx", itemFormId, "PropsDisplay", "customer", "RefTableId", "reftable",
                "DataRange", values("Min", "0", "Max", "10")),
                values("_Type_", "NoCodeRefBillTable", "Id", "reftable", "Key", "reftable", "Name", "Item list", "RefBillId", "refs"));
        // The field stores the referenced ids as text joined by commas, for example "id1,id2".
        String refs = item("ACME", "5") + "," + item("Globex", "3");

        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("nc_formula_order"));
        // As a form rule computes it: the variables are read from the active row.
        Function<String, Object> calc = expression -> {
            // The row model names the order form, and the active row set below supplies the field
            // values.
            ExpressionParameter parameter = new ExpressionParameter(expression, new RowDataModel("nc_formula_order", null));
            parameter.setActiveRow(order);
            return NoCodeCalcExprParser.getExpressionValue(parameter);
        };
        // No record referenced (the field holds the ids joined by commas): 0, and an empty text for disp.
        order.set("refs", "");
        // With no record referenced, sum gives the integer 0 rather than a BigDecimal.
        assertEquals(0, calc.apply("sum(refs.amount)"));
        assertEquals("", calc.apply("disp(refs.customer)"));

        order.set("refs", refs);
        // The referenced amounts 5 and 3 sum to 8, and times 2 gives 16; the average is 4.
        assertNumber("16", calc.apply("sum(refs.amount)*2"));
        assertNumber("4", calc.apply("average(refs.amount)"));
        assertNumber("5", calc.apply("max(refs.amount)"));
        assertNumber("3", calc.apply("min(refs.amount)"));
        // Over referenced records count gives a Long, where the inline count above gives an
        // Integer.
        assertEquals(2L, calc.apply("count(refs.customer)"));
        // disp returns the referenced values as a list, in the order of the ids.
        assertEquals(Arrays.asList("ACME", "Globex"), calc.apply("disp(refs.customer)"));
        // Summing a text field of the referenced form is refused with a business error.
        assertEquals("函数引用的字段为非数值字段，不能运算",
                assertThrows(KDBizException.class, () -> calc.apply("sum(refs.customer)")).getMessage());
    }

    @Test
    void containsFunctions() {
        Map<String, Object> v = values("tags", "a,b,c", "none", null);
        // containsAll holds when every listed value is in the field, so 'a,z' fails on z; a null
        // field contains the empty list but not 'a'.
        assertEquals(true, calc("containsAll(tags, 'a,c')", v));
        assertEquals(false, calc("containsAll(tags, 'a,z')", v));
        assertEquals(true, calc("containsAll(none, '')", v));
        assertEquals(false, calc("containsAll(none, 'a')", v));
        // As the cases show, notAllContains gives the opposite result of containsAll on the same
        // inputs.
        assertEquals(true, calc("notAllContains(tags, 'a,z')", v));
        assertEquals(false, calc("notAllContains(tags, 'b')", v));
        assertEquals(false, calc("notAllContains(none, '')", v));
        assertEquals(true, calc("notAllContains(none, 'a')", v));
    }

    @Test
    void attachmentAndPictureFunctions() {
        Map<String, Object> v = values("sizes", "1,20", "types", "txt,pdf", "none", null,
                "pics", "[{\"name\":\"cat.png\"},{\"name\":\"dog.png\"}]");
        // Any one attachment meeting the condition is enough.
        assertEquals(true, calc("attachmentFieldSizeFunc(sizes, '>', '5')", v));
        assertEquals(false, calc("attachmentFieldSizeFunc(sizes, '<', '1')", v));
        assertEquals(false, calc("attachmentFieldSizeFunc(none, '>', '5')", v));
        assertEquals(true, calc("attachmentFieldTypeFunc(types, 'in', 'pdf,doc')", v));
        assertEquals(false, calc("attachmentFieldTypeFunc(types, 'in', 'doc')", v));
        // With 'ni', txt is not among 'pdf', so the condition holds.
        assertEquals(true, calc("attachmentFieldTypeFunc(types, 'ni', 'pdf')", v));
        // With no attachments and an empty list 'in' holds, but attachments against an empty list
        // fail.
        assertEquals(true, calc("attachmentFieldTypeFunc(none, 'in', '')", v));
        assertEquals(false, calc("attachmentFieldTypeFunc(types, 'in', '')", v));
        assertEquals(true, calc("attachmentFieldEnumEqFunc(types, 'doc,pdf')", v));
        assertEquals(false, calc("attachmentFieldEnumEqFunc(types, '')", v));
        assertEquals(true, calc("pictureFieldNameLikeFunc(pics, 'like', 'cat')", v));
        // 'not like' fails as soon as one name contains the text, here dog.png; with no pictures
        // it holds.
        assertEquals(false, calc("pictureFieldNameLikeFunc(pics, 'not like', 'dog')", v));
        assertEquals(true, calc("pictureFieldNameLikeFunc(none, 'not like', 'dog')", v));
    }
}
