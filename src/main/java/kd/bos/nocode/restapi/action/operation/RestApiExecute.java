/*
 * Maps a request's operation type to the class that handles it and runs that class. execute looks
 * up the constant for the request, asks it to create a new operation object bound to that request,
 * and returns the object's execute result cast to a generic service result. Each constant
 * overrides create to construct one operation class. Adding an operation therefore needs a
 * constant, a case in get, and either a matching OperationType name or a special case in op.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.action.operation.upper.RestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;

public enum RestApiExecute {

  /**
   * 查询
   */
  QUERY {
    @Override
    public RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiQuery(request);
    }
  },
  /**
   * 树形查询
   */
  TREE_QUERY {
    @Override
    public RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiTreeQuery(request);
    }
  },
  /**
   * 保存
   */
  SAVE {
    @Override
    public RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiSave(request);
    }
  },
  /**
   * 删除
   */
  DELETE {
    @Override
    public RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
      return new RestApiDelete(request);
    }
  },
  /**
   * 新增分录行
   */
  APPENDENTRYROWS {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiAppendEntryRows(request);
    }
  },
  /**
   * 删除分录行
   */
  DELETEENTRYROWS {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiDeleteEntryRows(request);
    }
  },
  /**
   * 提交
   */
  SUBMIT {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiSubmit(request);
    }
  },
  /**
   * 撤销
   */
  UNSUBMIT {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiUnSubmit(request);
    }
  },
  /**
   * 审核
   */
  AUDIT {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiAudit(request);
    }
  },
  /**
   * 反审核
   */
  UNAUDIT {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiUnAudit(request);
    }
  },
  /**
   * 启用
   */
  ENABLE {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiEnable(request);
    }
  },
  /**
   * 禁用
   */
  DISABLE {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiDisable(request);
    }
  },
  /**
   * 上传图片
   */
  IMAGE {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiImage(request);
    }
  },

  /**
   * 上传附件
   */
  ATTACHMENT {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiAttachment(request);
    }
  },

  /**
   * 批量接口
   */
  BATCH {
    @Override
    RestApiOperation<?> create(final RestApiRequest<Map<String, Object>> request) {
      return new RestApiBatch(request);
    }
  },
  /**
   * 单据打印
   */
  PPRINT {
    @Override
    RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
      // RestApiPrint's constructor is protected, which this enum can still reach because both
      // classes sit in the same package.
      return new RestApiPrint(request);
    }
  };

  /**
   * The switch maps OperationType to this enum case by case instead of by name, because PRINT maps
   * to the constant PPRINT; any operation type without a case falls to the default branch.
   */
  private static RestApiExecute get(final RestApiRequest<Map<String, Object>> restApiRequest) {
    // A null operation type makes the switch throw NullPointerException instead of reaching
    // default.
    switch (restApiRequest.getOperationType()) {
      case QUERY:
        return QUERY;
      case TREE_QUERY:
        return TREE_QUERY;
      case SAVE:
        return SAVE;
      case DELETE:
        return DELETE;
      case SUBMIT:
        return SUBMIT;
      case AUDIT:
        return AUDIT;
      case ENABLE:
        return ENABLE;
      case UNAUDIT:
        return UNAUDIT;
      case DISABLE:
        return DISABLE;
      case UNSUBMIT:
        return UNSUBMIT;
      case APPENDENTRYROWS:
        return APPENDENTRYROWS;
      case DELETEENTRYROWS:
        return DELETEENTRYROWS;
      case IMAGE:
        return IMAGE;
      case ATTACHMENT:
        return ATTACHMENT;
      case BATCH:
        return BATCH;
      case PRINT:
        return PPRINT;
      default:
        // The three placeholders are filled with the URL, the HTTP method and the unmatched
        // operation type.
        throw new RestApiException("不支持请求地址 %s 的操作 %s（ %s）",
            restApiRequest.getUrl(), restApiRequest.getHttpMethod(), restApiRequest.getOperationType());
    }
  }

  /**
   * Each constant name matches an OperationType name, except PPRINT, which is PRINT's.
   */
  public String op() {
    // valueOf("PPRINT") would throw IllegalArgumentException, so PPRINT is mapped by hand; every
    // other constant, for example AUDIT, resolves through valueOf("AUDIT").
    return (this == PPRINT ? OperationType.PRINT : OperationType.valueOf(this.name())).getOp();
  }

  /**
   * The method is package-private at this level, so callers outside the package go through execute
   * unless a constant widens its override.
   */
  abstract RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request);

  // 返回接口层返回的数据格式
  public static RestApiServiceData<RestApiServiceResult> execute(
      final RestApiRequest<Map<String, Object>> restApiRequest) {
    // Each call builds a new operation object for the request; the cast to RestApiServiceResult is
    // unchecked.
    return (RestApiServiceData<RestApiServiceResult>) get(restApiRequest).create(restApiRequest)
        .execute();
  }
}
