/*
 * Two-step operation contract: execute runs validator, a no-op by default, then invoke, and
 * returns invoke's result.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import kd.bos.nocode.restapi.api.result.RestApiServiceData;

public interface RestApiOperation<T> {
    /**
     * 请求操作参数自校验
     */
    default void validator() {
    }

    /**
     * 调用执行操作
     */
    RestApiServiceData<T> invoke();

    /**
     * 操作入口
     */
    default RestApiServiceData<T> execute() {
        validator();
        return invoke();
    }
}
