/*
 * Splits both the multi-select value and the required options on commas into sets. It returns true
 * when at least one required option is missing from the value. Empty inputs are settled before any
 * splitting.
 */
package kd.bos.nocode.func;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;

/**
 * 判断一个多选字段的内容是否没有全部包含给定的多个选项。表达式例子为notAllContains(marketaccount,"a,b")。
 */
public class NotAllContainsFunc implements BOSUDFunction {

    ExpressionContext expContext;

    public NotAllContainsFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new NotAllContainsFunc(expContext);
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.notAllContains.getCode();
    }

    public Object call(Object... params) {
        //先判断参数，若参数为空或不足两个，则返回true
        //参数1 主字符串
        //参数2 子字符串
        if (ObjectUtils.isEmpty(params)) {
            return true;
        }
        if (params.length < 2) {
            return true;
        }

        // When both the value and the option list are empty, nothing is required, so the result is
        // false.
        if (ObjectUtils.isEmpty(params[0]) && ObjectUtils.isEmpty(params[1])) {
            return false;
        }
        // When exactly one side is empty, the result is true.
        if (ObjectUtils.isEmpty(params[0]) || ObjectUtils.isEmpty(params[1])) {
            return true;
        }
        // Both arguments are cast to String, so an argument of another type throws
        // ClassCastException.
        String mainStr = (String) params[0];
        String subStr = (String) params[1];
        Set<String> mainSet = convertStringToSet(mainStr);
        Set<String> subSet = convertStringToSet(subStr);
        //若子字符串不完全属于主字符串，则返回 true
        return !mainSet.containsAll(subSet);

    }

    private Set<String> convertStringToSet(String inputString) {
        // 创建一个空的字符串集合

        Set<String> stringSet = new HashSet<String>(10);

        // 使用逗号分割输入的字符串，并将结果放入数组
        String[] stringArray = inputString.split(",");

        // 遍历数组中的每个字符串，并将其添加到集合中
        for (String item : stringArray) {
            stringSet.add(item);
        }
        return stringSet;
    }
}
