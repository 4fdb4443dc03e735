/*
 * Accepts a login only when the request's user name and uuid match a cached model whose confirm
 * flag was set for that same user. Any other case writes code 1 and a message into the response
 * and refuses. getUserGnqx returns null.
 */
package com.jaltatec.login.qrcode.core;

import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.data.JResponseObject;
import com.jaltatec.eai.service.dal.ESPExtendLoginManager;
import com.jaltatec.login.qrcode.cache.QRCodeLoginCacheManager;
import com.jaltatec.login.qrcode.cache.QRCodeLoginModel;

/***
 * 验证登录插件
 */
public class ScanLoginPlugin extends ESPExtendLoginManager {

	@Override
	public boolean checkLogin(JParamObject po, Object ro) throws Exception {
		if (po == null) {
			return false;
		}
		// Absent parameters default to empty strings, which the emptiness checks below reject.
		String userName = po.GetValueByParamName("UserName", "");
		String uuid = po.GetValueByParamName("uuid", "");
		// ro must be a JResponseObject; any other type fails this cast with ClassCastException.
		JResponseObject responseObject = (JResponseObject) ro;
		// 校验用户名
		if (userName == null || userName.isEmpty()) {
			responseObject.setErrorCode(1);
			responseObject.setErrorString("没有获取到登录的用户名");
			return false;
		}

		// 校验 uuid 参数
		if (uuid == null || uuid.isEmpty()) {
			responseObject.setErrorCode(1);
			responseObject.setErrorString("没有获取到uuid");
			return false;
		}

		// 缓存中验证 uuid
		QRCodeLoginModel loginModel = QRCodeLoginCacheManager
				.getLoginModel(uuid);
		// Every refusal here, whether the entry expired, was never confirmed, or belongs to
		// another user, gets the same timeout message.
		if (loginModel != null && loginModel.isConfirmLoginSuccessful()
				&& userName.equals(loginModel.getUserName())) {
			return true;
		} else {
			responseObject.setErrorCode(1);
			responseObject.setErrorString(uuid + "二维码登录验证已经超时！");
			return false;
		}
	}

	@Override
	public Object getUserGnqx(JParamObject po, Object ro) throws Exception {
		return null;
	}

}
