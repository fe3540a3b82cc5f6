/*
 * Tests whether the names of the images stored in a picture field contain a given text. The field
 * value is a JSON list of objects whose name entries are compared with the third argument. The
 * second argument chooses "like" or "not like", compared without regard to case. Any other
 * operator, wrong argument count or blank pattern gives false.
 */
package kd.bos.nocode.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

public class PictureFieldNameLikeFunc implements BOSUDFunction {

    ExpressionContext expContext;

    public PictureFieldNameLikeFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new PictureFieldNameLikeFunc(expContext);
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.pictureFieldNameLikeFunc.getCode();
    }

    public Object call(Object... params) {
        //先判断参数，若参数为空，则返回false
        //参数1 图片字段值(JSON)
        //参数2 操作符
        //参数3 like内容
        if (ObjectUtils.isEmpty(params)) {
            return false;
        }
        // Exactly three arguments are required, and each is cast to String.
        if (params.length != 3) {
            return false;
        }
        String leftValueStr = (String) params[0];
        String op = (String) params[1];//op 是 like 或者 not like
        String rightValueStr = (String) params[2];
        // A blank pattern gives false for both operators.
        if (StringUtils.isBlank(rightValueStr)) {
            return false;
        }
        // A blank field holds no images, so "like" is false and "not like" is true.
        if (StringUtils.isBlank(leftValueStr)) {
            if (op.equalsIgnoreCase("like")) {
                return false;
            }else if(op.equalsIgnoreCase("not like")){
                return true;
            }else{
                //其他操作不支持
                return false;
            }
        }
        // Parses the field JSON into a list of maps, one map per image.
        List<Map<String, Object>> images = SerializationUtils.fromJsonStringToList(leftValueStr, Map.class);
        if (op.equalsIgnoreCase("like")) {
            // The check is a case-sensitive substring match on each name. With the names "cat.png"
            // and "dog.jpg" and the pattern "dog", "like" is true and "not like" is false. An
            // empty list makes "like" false and "not like" true.
            return images.stream().map(e -> (String) e.get("name")).anyMatch(e -> e.contains(rightValueStr));
        }else if(op.equalsIgnoreCase("not like")){
            return images.stream().map(e -> (String) e.get("name")).noneMatch(e -> e.contains(rightValueStr));
        }else{
            //其他操作不支持
            return false;
        }

    }
}
