package com.jaltatec.eai.service.dal;

import com.jaltatec.eai.data.JParamObject;

/**
 * Stand-in for the host application server's login manager extension point:
 * the login manager asks its plug-ins whether a login may pass.
 */
public abstract class ESPExtendLoginManager {

    public abstract boolean checkLogin(JParamObject po, Object ro) throws Exception;

    public abstract Object getUserGnqx(JParamObject po, Object ro) throws Exception;
}
