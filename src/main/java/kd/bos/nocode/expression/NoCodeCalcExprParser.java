/*
 * Evaluates a calculation expression against one row of a no-code form model. The public entry
 * point positions the row model on the active row and wraps it in a NoCodeBOSExpressionContext. It
 * then registers six no-code functions bound to that context into the function library and hands
 * everything to the private overload. That overload builds the variable map, creates the
 * user-defined functions the expression uses and runs it through the formula engine. It records a
 * trace span with the expression, variables and result when real-time tracing is on, and also on
 * any runtime failure.
 */
package kd.bos.nocode.expression;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.formula.VarValueParser;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.nocode.func.AttachmentFieldEnumEqFunc;
import kd.bos.nocode.func.AttachmentFieldSizeFunc;
import kd.bos.nocode.func.AttachmentFieldTypeFunc;
import kd.bos.nocode.func.ContainsAllFunc;
import kd.bos.nocode.func.NotAllContainsFunc;
import kd.bos.nocode.func.PictureFieldNameLikeFunc;
import kd.bos.nocode.utils.FuncUtil;

public class NoCodeCalcExprParser {
  /**
   * Type and name under which evaluation spans are created, followed by the tag keys for the
   * expression, the variable map and the result.
   */
  private static final String SPAN_TYPE_FORMULA = "formula";
  
  private static final String SPAN_NAME_GETEXPRESSIONVALUE = "CalcExprParser.getExpressionValue";
  
  private static final String SPAN_PARAM_EXPRESSION = "expression";
  
  private static final String SPAN_PARAM_CTX = "ctx";
  
  private static final String SPAN_PARAM_RESULT = "result";
  
  public static Object getExpressionValue(ExpressionParameter calcParameter) {
    return getExpressionValue(calcParameter, null);
  }
  
  public static Object getExpressionValue(ExpressionParameter calcParameter, Map<String, Object> ctx) {
    // A blank expression counts as satisfied and yields TRUE without touching the row model.
    if (StringUtils.isBlank(calcParameter.getExpression()))
      return Boolean.TRUE;
    RowDataModel rowModel = calcParameter.getRowModel();
    // The row context is set before the expression context is built, so that lookups made through
    // the context read this active row and index.
    rowModel.setRowContext(calcParameter.getActiveRow(), calcParameter.getRowIndex());
    NoCodeBOSExpressionContext expContext = new NoCodeBOSExpressionContext(rowModel);
    // The caller's library is used when one is given, otherwise the no-code default. The six
    // functions below are added to whichever library is chosen, and each holds this call's context
    // so it can read the current row.
    FunctionManage funcLib = (calcParameter.getFcunLib() == null) ? FuncUtil.getNoCodeFuncLib() : calcParameter.getFcunLib();
    BOSUDFunction containsAllFunc = new ContainsAllFunc(expContext);
    BOSUDFunction notAllContainsFunc = new NotAllContainsFunc(expContext);
    BOSUDFunction attachmentFieldSizeFunc = new AttachmentFieldSizeFunc(expContext);
    BOSUDFunction attachmentFieldEnumEqFunc = new AttachmentFieldEnumEqFunc(expContext);
    BOSUDFunction attachmentFieldTypeFunc = new AttachmentFieldTypeFunc(expContext);
    BOSUDFunction pictureFieldNameLikeFunc = new PictureFieldNameLikeFunc(expContext);
    funcLib.addFunc(containsAllFunc.getName(), containsAllFunc);
    funcLib.addFunc(notAllContainsFunc.getName(), notAllContainsFunc);
    funcLib.addFunc(attachmentFieldSizeFunc.getName(), attachmentFieldSizeFunc);
    funcLib.addFunc(attachmentFieldTypeFunc.getName(), attachmentFieldTypeFunc);
    funcLib.addFunc(attachmentFieldEnumEqFunc.getName(), attachmentFieldEnumEqFunc);
    funcLib.addFunc(pictureFieldNameLikeFunc.getName(), pictureFieldNameLikeFunc);
    return getExpressionValue(calcParameter.getBOSExpression(), expContext, funcLib, ctx);
  }
  
  private static Object getExpressionValue(BOSExpression expression, ExpressionContext expContext, FunctionManage funcLib, Map<String, Object> context) {
    // A missing expression or missing expression text gives null rather than TRUE, unlike the
    // blank check in the public method.
    if (expression == null || expression.getExpr() == null)
      return null; 
    Map<String, Object> ctx = new HashMap<>();
    // A caller-supplied map is copied and used as the only variable source; row values are looked
    // up through the context only when no map is given.
    if(context != null){
      ctx.putAll(context);
    }else{
      ctx = VarValueParser.getVarValues(expression, expContext);
    }
    // Only the functions named in the expression are instantiated from the library, and they are
    // bound to the same context.
    BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(expression.getFuncs(), funcLib, expContext);
    try {
      Object result = FormulaEngine.execExcelFormula(expression.getExpr(), ctx, functions);
      // On success a span is recorded only in real-time tracing mode. The catch and finally blocks
      // close it, attaching any close failure as suppressed to an error raised while tagging.
      if (EntityTracer.isRealtime()) {
        EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE);
        Throwable traceError = null;
        try {
          span.addTag(SPAN_PARAM_EXPRESSION, expression.getExpression());
          span.addLocaleTag(SPAN_PARAM_CTX, ctx);
          span.addLocaleTag(SPAN_PARAM_RESULT, result);
        } catch (Throwable throwable) {
          traceError = throwable;
          throw throwable;
        } finally {
          if (span != null)
            if (traceError != null) {
              try {
                span.close();
              } catch (Throwable throwable) {
                traceError.addSuppressed(throwable);
              } 
            } else {
              span.close();
            }  
        } 
      } 
      return result;
    } catch (RuntimeException e) {
      // A failure is traced whatever the tracing mode, tagging the expression object and the
      // variables before handing the exception to the span.
      EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE);
      Throwable traceError = null;
      try {
        span.addLocaleTag(SPAN_PARAM_EXPRESSION, expression);
        span.addLocaleTag(SPAN_PARAM_CTX, ctx);
        span.throwException(e);
      } catch (Throwable throwable) {
        traceError = throwable;
        throw throwable;
      } finally {
        if (span != null)
          if (traceError != null) {
            try {
              span.close();
            } catch (Throwable throwable) {
              traceError.addSuppressed(throwable);
            } 
          } else {
            span.close();
          }  
      } 
      // If the span does not throw, the original exception is rethrown to the caller.
      throw e;
    } 
  }
}
