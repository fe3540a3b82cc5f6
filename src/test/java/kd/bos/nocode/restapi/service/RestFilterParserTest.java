package kd.bos.nocode.restapi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.ServiceFactory;

import org.junit.jupiter.api.Test;

/**
 * The filter text of REST requests: how terms join, operators and values, mistakes; and the text the
 * filter service writes from filter rows.
 */
class RestFilterParserTest {

    @Test
    void parse() {
        assertEquals("name = 'abc' AND (id = 5)", RestFilterParser.parse("name EQ 'abc' id EQ 5").toString());
        assertEquals("a = 1 OR (b > 2 AND (c <= 3))", RestFilterParser.parse("a eq 1 OR b GT 2 and c <= 3").toString());
        assertEquals("a = 1 OR (b != 2) AND (c is null null)", RestFilterParser.parse("(a EQ 1 OR b NE 2) AND c EQ null").toString());
        assertEquals(Arrays.asList("A", 7L), RestFilterParser.parse("level IN ('A', 7)").getValue());
        assertEquals("not in", RestFilterParser.parse("level NOT IN (1)").getCP());
        assertEquals("%it's%", RestFilterParser.parse("name LIKE 'it''s'").getValue());
        assertEquals("a%", RestFilterParser.parse("name NOT LIKE 'a%'").getValue());
        assertEquals(new BigDecimal("-1.5"), RestFilterParser.parse("amount GE -1.5").getValue());
        assertEquals("is not null", RestFilterParser.parse("x IS NOT NULL").getCP());
        assertNull(RestFilterParser.parse("  "));
        for (String bad : new String[]{"name EQ", "name XX 1", "name EQ 'abc", "(a EQ 1", "1a EQ 2", "a EQ 1 OR", "a IN (1 2)"}) {
            assertEquals("过滤条件格式不正确：" + bad, assertThrows(RestApiException.class, () -> RestFilterParser.parse(bad)).getMessage());
        }
        String text = "(a EQ 'x''y' OR b IN (1, 2)) AND c IS NULL d LIKE 'k'";
        assertEquals(RestFilterParser.parse(text), RestFilterParser.parse(RestFilterParser.format(RestFilterParser.parse(text))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterRowsToText() throws Exception {
        RestCrudTest.form("nc_rest_filter");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) JSON.parseArray("["
                + "{'fieldName': 'amount', 'compareType': '12', 'value': [{'fieldValue': 5}]},"
                + "{'fieldName': 'level', 'compareType': '10', 'value': ['A', 'B']},"
                + "{'fieldName': 'nosuch', 'compareType': '10', 'value': [1]},"
                + "{'fieldName': 'customer', 'compareType': '501', 'value': []}]");
        NoCodeFilterService service = (NoCodeFilterService) ServiceFactory.getService("NoCodeFilterService");
        assertEquals("amount GT 5 AND level IN ('A', 'B') AND customer IS NULL", service.getFilterStr("nc_rest_filter", rows));
    }
}
