package com.jaltatec.service.ctrl;

import com.core.xml.StubObject;
import com.jaltatec.eai.data.JParamObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host application server's control service: a servlet that
 * hands each request to doCtrlService.
 */
public abstract class CtrlServiceAdapter extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            doCtrlService(new StubObject(), JParamObject.Create(), request, response);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public abstract Object doCtrlService(StubObject stub, JParamObject PO,
            HttpServletRequest request, HttpServletResponse response) throws Exception;
}
