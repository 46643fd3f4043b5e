/*
 * Describes one outgoing call: an endpoint, a PUT or POST method, headers, a data payload and a
 * wrappable flag. BatchManager.flush merges a request with others for the same endpoint only when
 * that flag is true. Jackson serializes it through its getters and setters when the disk queue
 * persists it.
 */
package com.norlavik.service.rest.batch;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class BatchableRequest {

    private String endpoint;
    private RequestMethod method;
    private Map<String, String> headers = new HashMap<String, String>();
    private Object data;
    private boolean wrappable;

    public static enum RequestMethod {
        PUT, POST
    }

    public String getEndpoint() {
        return endpoint;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Object getData() {
        return data;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public void addHeader(String name, String value) {
        // A header with the same name replaces the earlier value.
        headers.put(name, value);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isWrappable() {
        return wrappable;
    }

    public void setWrappable(boolean wrappable) {
        this.wrappable = wrappable;
    }
}
