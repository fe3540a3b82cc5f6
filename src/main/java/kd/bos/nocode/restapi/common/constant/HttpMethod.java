package kd.bos.nocode.restapi.common.constant;

/**
 * HTTP methods the servlet answers.
 */
public enum HttpMethod {
    /**
     * Any other HTTP method has no constant here.
     */
    GET, POST
}
