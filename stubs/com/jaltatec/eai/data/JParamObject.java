package com.jaltatec.eai.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host application server's request object: a request's
 * parameters and its environment values, kept apart.
 */
public class JParamObject {

    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> envs = new HashMap<>();

    public static JParamObject Create() {
        return new JParamObject();
    }

    public String GetValueByParamName(String name) {
        return GetValueByParamName(name, null);
    }

    public String GetValueByParamName(String name, String defaultValue) {
        return params.getOrDefault(name, defaultValue);
    }

    public void SetValueByParamName(String name, String value) {
        params.put(name, value);
    }

    public void SetValueByEnvName(String name, String value) {
        envs.put(name, value);
    }
}
