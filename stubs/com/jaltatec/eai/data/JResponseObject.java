package com.jaltatec.eai.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host application server's response object: an error code,
 * its message and the named objects handed back.
 */
public class JResponseObject {

    public int ErrorCode = 0;
    private String errorString = "";
    private final Map<String, Object> responseObjects = new HashMap<>();

    public void setErrorCode(int errorCode) {
        ErrorCode = errorCode;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setResponseObject(String name, Object value) {
        responseObjects.put(name, value);
    }

    public Object getResponseObject(String name) {
        return responseObjects.get(name);
    }
}
