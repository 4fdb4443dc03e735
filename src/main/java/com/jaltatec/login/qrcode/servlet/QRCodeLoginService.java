/*
 * Handles a QR-code login request by turning its parameters into a JParamObject and routing it to
 * one of two QRCodeLogin services through EAI.DAL.IOM. The PO parameter is parsed first, then the
 * other request parameters are written over it. The result's error code picks the HTTP status, and
 * its error string is written back as the UTF-8 body.
 */
package com.jaltatec.login.qrcode.servlet;

import com.core.xml.StubObject;
import com.jaltatec.eai.EAI;
import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.data.JResponseObject;
import com.jaltatec.pub.util.StringFunction;
import com.jaltatec.service.ctrl.CtrlServiceAdapter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QRCodeLoginService extends CtrlServiceAdapter {

	private static final long serialVersionUID = 2649200493138976319L;

	@Override
	public Object doCtrlService(StubObject stub, JParamObject PO,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		byte[] buffer = "OK".getBytes();

		JResponseObject ro = null;
		// This must run before any getParameter call, because the servlet container decodes
		// parameters only once, using whatever encoding is set at that point.
		request.setCharacterEncoding("utf-8");
		PO = buildeParamObject(request);

		PO = buildeParamObject(PO, request);

		String type = request.getParameter("type");

		String userName = request.getParameter("UserName");
		// Both service branches need UserName. A missing UserName, or a type other than "1" or
		// "2", falls through to the error-code-1 reply.
		if ("1".equals(type)&&userName!=null) {
			//扫描
			ro = (JResponseObject) EAI.DAL.IOM("QRCodeLogin",
					"finishScanQRCode", PO);
		} else if ("2".equals(type)&&userName!=null) {
			//同意或拒绝登陆
			ro = (JResponseObject) EAI.DAL.IOM("QRCodeLogin", "confirmLogin",
					PO);
		}
		else{
			//非法请求的失败回执
			ro = new JResponseObject();
			ro.setErrorCode(1);
			ro.setErrorString("访问了非法的服务url");
	
		}

		// A nonzero code gives status 501. The body is the error string in both branches.
		if (ro.ErrorCode != 0) {
			buffer = ro.getErrorString().getBytes("utf-8");
			response.setStatus(501);
		} else {
			buffer = ro.getErrorString().getBytes("utf-8");
			response.setStatus(200);
		}
		// This is the byte count after UTF-8 encoding, not the character count, so each Chinese
		// character in the error text counts as three bytes.
		response.addHeader("Content-Length", "" + buffer.length);

		OutputStream toClient = new BufferedOutputStream(
				response.getOutputStream());
		response.setContentType("text/html;charset=utf-8");
		toClient.write(buffer);
		toClient.flush();
		toClient.close();

		return null;
	}

	/**
	 * 从请求参数PO中解析出PO对象（以;分隔的name=value），可能为空
	 * 
	 * @param httpRequest
	 * @return 解析得到的PO对象，没有PO参数时为null
	 */
	protected JParamObject buildeParamObject(
			HttpServletRequest httpRequest) {
		String po = httpRequest.getParameter("PO");
		if (po == null)
			return null;
		String[] args = StringFunction.convertFromStringToStringArrayBySymbolNO(
				po, ";");
		if (args == null)
			return null;
		JParamObject PO = JParamObject.Create();
		int index = 0;
		for (int i = 0; i < args.length; i++) {
			String tmp = args[i];
			// The split uses the first "=", so "a=b=c" stores name "a" with value "b=c". An entry
			// with no "=" or an empty name is skipped.
			index = tmp.indexOf("=");
			if (index > 0) {
				String name = tmp.substring(0, index);
				String value = tmp.substring(index + 1);
				PO.SetValueByEnvName(name, value);
			}
		}
		return PO;
	}

	/**
	 * 把除action和PO以外的请求参数写入PO，同名参数会被覆盖
	 * @param PO
	 * @param request
	 * @return
	 */
	private JParamObject buildeParamObject(JParamObject PO,
			HttpServletRequest request) {
		if (PO == null)
			PO = JParamObject.Create();
		Enumeration enumer = request.getParameterNames();
		while (enumer.hasMoreElements()) {
			String key = enumer.nextElement().toString();
			if ("action".equals(key) || "PO".equals(key))
				continue;
			// For a repeated parameter, getParameter returns only its first value.
			String value = request.getParameter(key);
			PO.SetValueByParamName(key, value);
		}
		return PO;
	}


}
