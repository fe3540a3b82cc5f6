/*
 * Adapts a NoCodeExpCtx to the platform ExpressionContext so formulas read variables from it; the
 * context type is only stored and exposed.
 */
package kd.bos.nocode.expression;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;

public class NoCodeExpressionContextAdapterEx implements ExpressionContext {
    private final NoCodeExpCtx ncCtx;
    private final WfConsts.ExpressionCtxType ctxType;
    public NoCodeExpressionContextAdapterEx(NoCodeExpCtx ncCtx, WfConsts.ExpressionCtxType ctxType){
        this.ncCtx = ncCtx;
        this.ctxType = ctxType;
    }

    @Override
    public Boolean tryGetValue(String key, OutValue<Object> value) {
       Object varValue = ncCtx.getVarValue(key);
       // A null variable counts as not found, so the lookup returns false and leaves value unset.
       if(varValue != null){
           value.set(varValue);
           return true;
       }
       return false;
    }

    public NoCodeExpCtx getNcCtx() {
        return ncCtx;
    }

    public WfConsts.ExpressionCtxType getCtxType() {
        return ctxType;
    }
}
