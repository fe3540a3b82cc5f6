/*
 * Holds per-request REST API state in a thread-local, so code anywhere on the handling thread can
 * reach the servlet request and response, the result being built, a key-value map of extra data,
 * and the logged input and output text. A caller must register an instance with set before the
 * static accessors return anything. close clears the map and parameter list and then unbinds the
 * thread; without it, a pooled thread would still carry the previous request's context. When no
 * context is bound, the static accessors fall back to null, an empty string or a fresh result.
 */
package kd.bos.nocode.restapi.servlet.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.result.StreamData;

public class RestApiContext {
    private static Log log = LogFactory.getLog(RestApiContext.class);
    /**
     * Thread local variable that contains the current RestApiContext
     */
    private final static ThreadLocal<RestApiContext> threadLocal = new ThreadLocal<>();

    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Holds both parameters from addParameter and other entries such as the stream data under
     * "RestApi.StreamData"; all of these use one key space, so the same key from setData and
     * addParameter ends up as a single entry.
     */
    private Map<String, Object> contextMap = new HashMap<>(10);
    // 记录参数存储到contextMap 的顺序
    private ArrayList<String> parametersList = new ArrayList<>(10);

    private RestApiResult restApiResult;
    
    private String url;
    
    private Throwable exception;
    
    /**
     * 远程调用平台Api服务的耗时
     */
    private int modelTimeCost;
    
    
    /**
     * 请求输入参数和输出参数
     */
    private String inputParameter;
    
    private String outputParameter;
    
    private HttpMethod method;

    public RestApiContext(HttpServletRequest request, HttpServletResponse response,String url) {
        this.request = request;
        this.response = response;
        this.url = url;
        this.restApiResult = new RestApiResult();
    }

    /**
     * Appends the key to the order list and then stores the value; a repeated key is listed twice
     * while the map keeps only the last value. Nothing happens when no context is bound.
     */
    public static void addParameter(String key, Object value) {
        final RestApiContext restApiContext = RestApiContext.getContext();
        if(restApiContext != null){
            restApiContext.parametersList.add(key);
            restApiContext.put(key,value);
        }
    }
    /**
     * Returns the live list rather than a copy, so changes made by the caller show in the context;
     * returns null when no context is bound.
     */
    public static List<String> getParameters(){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.parametersList : null;
    }
    /**
     * Registers a specific RestApiContext to the current executing thread
     * @param context RestApiContext
     */
    public static void set(RestApiContext context){
        threadLocal.set(context);
    }

    public static RestApiContext getContext(){
        return threadLocal.get();
    }

    public static HttpServletRequest getRequest(){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.request : null;
    }
    /**
     * Without a bound context, a new RestApiResult is built on each call, so values set on it are
     * not kept anywhere.
     */
    public static RestApiResult getResult(){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.restApiResult : new RestApiResult();
    }

    public static HttpServletResponse getResponse(){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.response : null;
    }
    
    public static void setStreamData(StreamData streamData) {
    	final RestApiContext restApiContext = RestApiContext.getContext();
        if(restApiContext != null){
            // Stored in the shared map, so a setData call with the same key replaces it.
            restApiContext.put("RestApi.StreamData", streamData);
        }
    }
    
    public static StreamData getStreamData() {
    	final RestApiContext restApiContext = RestApiContext.getContext();
    	return (StreamData) (restApiContext != null ? restApiContext.get("RestApi.StreamData") : null);
    }
    /**
     * 获取上下文map
     * @return 获取上下文map
     */
    public static Map<String, Object> contextMap(){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.contextMap : null;

    }

    /**
     * 存储上下文变量
     * @param key 变量名
     * @param value 变量值
     * @return RestApiContext
     */
    public static RestApiContext setData(String key, Object value){
        // Returns the bound context after storing the value, or null with nothing stored when no
        // context is bound.
        final RestApiContext restApiContext = RestApiContext.getContext();
        if(restApiContext != null){
            restApiContext.put(key, value);
        }
        return restApiContext;
    }

    /**
     * 获取上下文变量
     * @param key 变量名
     * @return 变量值
     */
    public static Object getData(String key){
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? getContext().get(key) : null;
    }

    /**
     * 释放上下文中的变量
     */
    public static void close(){
        // Contents are cleared before unbinding, so anyone still holding the map or list sees them
        // empty. Any exception is logged at debug level and swallowed, so releasing the context
        // never fails the request.
        try {
            final RestApiContext restApiContext = RestApiContext.getContext();
            if(restApiContext != null){
                restApiContext.contextMap.clear();
                restApiContext.parametersList.clear();
                remove();
            }
        } catch (Exception ex) {
            log.debug("An error occurred while releasing the RestApiContext:"+ex.getMessage(),ex);
        }
    }
    private void put(String key, Object value){
        this.contextMap.put(key, value);
    }

    private Object get(String key){
        return this.contextMap.get(key);
    }

    public static void remove() {
        // Only unbinds the thread; unlike close, it leaves the map and list with their entries.
        threadLocal.remove();
    }


	public Throwable getException() {
		return exception;
	}


	public void setException(Throwable exception) {
		this.exception = exception;
	}
	
    public String getUrl() {
    	return this.url;
    }

	/**
	 * Filled by ResultProcessUtil.processResult from the service data's timing.
	 */
	public int getModelTimeCost() {
		return modelTimeCost;
	}


	public void setModelTimeCost(int modelTimeCost) {
		this.modelTimeCost = modelTimeCost;
	}
	
	/**
     * 获取输入参数
     */
    public static String getInputParameter() {
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.inputParameter :"";
    }
    
    /**
     * 获取返回参数
     */
    public static String getOutputParameter() {
        final RestApiContext restApiContext = RestApiContext.getContext();
        return restApiContext != null ? restApiContext.outputParameter :"";
    }

    /**
     * 设置输入参数
     */
    public static void setInputParameter(String inputParameter) {
        final RestApiContext restApiContext = RestApiContext.getContext();
        if (restApiContext != null) {
            // 防止过长
            if(inputParameter != null && inputParameter.length() > 2000) {
                inputParameter = inputParameter.substring(0,2000);
            }
            restApiContext.inputParameter = inputParameter;
        }
    }
    
    /**
     * 设置输出参数
     */
    public static void setOutputParameter(String outputParameter) {
    	 final RestApiContext restApiContext = RestApiContext.getContext();
         if (restApiContext != null) {
             // 防止过长
             if(outputParameter != null && outputParameter.length() > 2000) {
                 outputParameter = outputParameter.substring(0,2000);
             }
             restApiContext.outputParameter = outputParameter;
         }
    }

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

    
}
