/*
 * Runs the QR-code login handshake through the uuid-keyed cache. getQRCodeUUID creates and caches
 * a model and returns its uuid. finishScanQRCode checks the user in BSUSER and sets the scan flag.
 * confirmLogin repeats the check, requires that earlier scan by the same user, and sets the
 * confirm flag. checkScanQRCode and checkLoginConfirm block their thread, rereading the cache each
 * second until their flag is set, the entry is gone, or about 25 seconds pass.
 */
package com.jaltatec.login.qrcode.core;

import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.data.JResponseObject;
import com.jaltatec.eai.framework.JActiveObject;
import com.jaltatec.login.qrcode.cache.QRCodeLoginCacheManager;
import com.jaltatec.login.qrcode.cache.QRCodeLoginModel;
import com.jaltatec.sql.JConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

public class QRCodeLogin extends JActiveObject {

    /***
     * 获取uuid
     *
     * @param PO
     * @param inData
     * @param dc
     * @param envir
     * @return
     * @throws Exception
     */
    public Object getQRCodeUUID(JParamObject PO, Object inData, Object dc, Object envir) throws Exception {
        // The constructor supplies the random uuid; when PO is null the product name stays null.
        QRCodeLoginModel loginModel = new QRCodeLoginModel();
        if (PO != null) {
            loginModel.setProductName(PO.GetValueByParamName("ProductName"));
        }
        // Caching here starts the ten-minute idle window that every later step depends on.
        QRCodeLoginCacheManager.cacheLoginModel(loginModel.getUUID(), loginModel);

        JResponseObject ro = new JResponseObject();
        ro.setResponseObject("uuid", loginModel.getUUID());

        return ro;
    }

    /**
     * 移动端扫描二维码 登录无权限用户
     *
     * @param PO
     * @param inData
     * @param dc
     * @param envir
     * @return
     * @throws Exception
     */
    public Object checkScanQRCode(JParamObject PO, Object inData,
                                  Object dc, Object envir) throws Exception {
        // Start of the 25-second wait limit checked inside the loop.
        long startTime = new Date().getTime();

        JResponseObject ro = new JResponseObject();
        ro.setErrorString("未知错误！");
        ro.setErrorCode(-1);
        // A missing or blank uuid returns code 501 without waiting.
        String uuid = PO.GetValueByParamName("uuid", null);
        if (uuid == null || uuid.trim().length() == 0) {
            ro.setErrorCode(501);
            ro.setErrorString("参数uuid为空！");
            return ro;
        }
        long durationTime = 0;

        QRCodeLoginModel loginModel = QRCodeLoginCacheManager.getLoginModel(uuid);

        do {
            // The sleep comes first, so even an already-scanned model is reported only after one
            // second; each pass's read also restarts the entry's idle window.
            Thread.sleep(1000);
            // 从缓存中读取 数据
            loginModel = QRCodeLoginCacheManager.getLoginModel(uuid);
            // Code 502 ends the wait as soon as the entry is absent, whether it expired or never
            // existed.
            if (loginModel == null) {// 已经过期
                ro.setErrorCode(502);
                ro.setErrorString(uuid + "二维码登录验证已经超时！");
                return ro;
            }

            // finishScanQRCode sets this flag; success returns code 0 with the user name and uuid.
            if (loginModel.isScanQRCodeSuccessful()) {// 数据库验证结果
                ro.setErrorCode(0);
                ro.setErrorString("成功扫描二维码");
                ro.setResponseObject("UserName", loginModel.getUserName());
                ro.setResponseObject("uuid", loginModel.getUUID());
                break;
            } else {// 数据库验证结果
                durationTime = new Date().getTime() - startTime;
                // Elapsed time is measured only after each one-second sleep and first exceeds
                // 25000 ms around the 25th or 26th pass, so the caller gets code 1 after roughly
                // 25 to 26 seconds.
                if (durationTime > 25000) {// 超时
                    ro.setErrorCode(1);
                    ro.setErrorString("连接超时！");
                    break;
                }
            }

        } while (true);
        return ro;
    }

    /**
     * 移动端确认登录
     *
     * @param PO
     * @param inData
     * @param dc
     * @param envir
     * @return
     * @throws Exception
     */
    public Object checkLoginConfirm(JParamObject PO, Object inData,
                                    Object dc, Object envir) throws Exception {
        long startTime = new Date().getTime();

        JResponseObject ro = new JResponseObject();
        ro.setErrorString("未知错误！");
        ro.setErrorCode(-1);
        String uuid = PO.GetValueByParamName("uuid", null);
        if (uuid == null || uuid.trim().length() == 0) {
            ro.setErrorCode(501);
            ro.setErrorString("参数uuid为空！");
            return ro;
        }
        long durationTime = 0;

        QRCodeLoginModel loginModel = QRCodeLoginCacheManager
                .getLoginModel(uuid);

        // Same polling and codes as checkScanQRCode, but it waits for the confirm flag that
        // confirmLogin sets.
        do {
            Thread.sleep(1000);

            // 从缓存中读取 数据
            loginModel = QRCodeLoginCacheManager.getLoginModel(uuid);

            if (loginModel == null) {// 已经过期
                ro.setErrorCode(502);
                ro.setErrorString(uuid + "二维码登录验证已经超时！");
                return ro;
            }

            if (loginModel.isConfirmLoginSuccessful()) {// 数据库验证结果
                ro.setErrorCode(0);
                ro.setErrorString("登录成功！");
                ro.setResponseObject("UserName", loginModel.getUserName());
                ro.setResponseObject("uuid", loginModel.getUUID());
                break;
            } else {// 数据库验证结果
                durationTime = new Date().getTime() - startTime;
                if (durationTime > 25000) {// 超时
                    ro.setErrorCode(1);
                    ro.setErrorString("连接超时！");
                    break;
                }
            }

        } while (true);
        return ro;
    }

    /**
     * 场景使用 完成扫描二维码功能 实现逻辑 移动端扫描二维码之后， 不知道电脑端是登录哪个库， 需要显示一次登录确认界面
     *
     * @param PO
     * @param inData
     * @param dc
     * @param envir
     * @return
     * @throws Exception
     */
    public Object finishScanQRCode(JParamObject PO, Object inData,
                                   Object dc, Object envir) throws Exception {
        String uuid = PO.GetValueByParamName("uuid", null);
        String userName = PO.GetValueByParamName("UserName", null);

        JResponseObject ro = new JResponseObject();

        // 缓存中验证 uuid
        QRCodeLoginModel loginModel = QRCodeLoginCacheManager.getLoginModel(uuid);
        // An unknown or expired uuid returns code 1 before any database work.
        if (loginModel == null) {
            ro.setErrorCode(1);
            ro.setErrorString("二维码已经过期");
            return ro;
        }

        JConnection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;

        try {
            conn = JConnection.getInstance(PO);

            // Only the existence of a BSUSER row whose F_ZGBH equals the given user name is
            // tested.
            String sql = "select 1 from BSUSER where F_ZGBH = ?";
            stat = conn.prepareStatement(sql);
            stat.setString(1, userName);
            rs = stat.executeQuery();
            if (rs.next()) {
                ro.setErrorCode(0);
                // The product name stored by getQRCodeUUID comes back inside the message string,
                // e.g. "{ProductName=null}" when none was sent.
                ro.setErrorString("{ProductName=" + loginModel.getProductName() + "}");
                // 完成数据库验证
                loginModel.setUserName(userName);
                loginModel.setScanQRCodeSuccessful(true);
                // Putting the changed model back under the same uuid stores the flag and user name
                // and restarts the idle window, so the next read in checkScanQRCode sees them.
                QRCodeLoginCacheManager.cacheLoginModel(uuid, loginModel);
            } else {
                ro.setErrorCode(1);
                ro.setErrorString("用户名或口令错误");
            }
        } catch (Exception e) {
            // Every exception, including a failed query, is reported as code 1 with the
            // connection-parameter message; the finally block closes result set, statement and
            // connection in reverse order of opening.
            e.printStackTrace();
            ro.setErrorCode(1);
            ro.setErrorString("url没有设置数据库连接参数！");
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stat != null) {
                stat.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return ro;
    }


    /**
     * 电脑端确认登录 ，做用户名和密码数据库验证
     *
     * @param PO
     * @param inData
     * @param dc
     * @param envir
     * @return
     * @throws Exception
     */
    public Object confirmLogin(JParamObject PO, Object inData, Object dc,
                               Object envir) throws Exception {
        String uuid = PO.GetValueByParamName("uuid", null);
        String userName = PO.GetValueByParamName("UserName", null);

        JResponseObject ro = new JResponseObject();

        // 缓存中验证 uuid
        QRCodeLoginModel loginModel = QRCodeLoginCacheManager
                .getLoginModel(uuid);
        if (loginModel == null) {
            ro.setErrorCode(1);
            ro.setErrorString("二维码已经过期");
            return ro;
        }

        JConnection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;

        try {
            conn = JConnection.getInstance(PO);

            String sql = "select 1 from BSUSER where F_ZGBH = ?";
            stat = conn.prepareStatement(sql);
            stat.setString(1, userName);
            rs = stat.executeQuery();
            // All three must hold: the user row exists, finishScanQRCode already set the scan
            // flag, and the confirming user name equals the one recorded at scan time.
            if (rs.next() && loginModel.isScanQRCodeSuccessful()
                    && userName.equals(loginModel.getUserName())) {
                ro.setErrorCode(0);
                ro.setErrorString("登录成功");
                // 完成数据库验证
                loginModel.setUserName(userName);
                // This flag is what lets checkLoginConfirm return code 0 and ScanLoginPlugin
                // accept the login.
                loginModel.setConfirmLoginSuccessful(true);
                QRCodeLoginCacheManager.cacheLoginModel(uuid, loginModel);
            } else {
                ro.setErrorCode(1);
                ro.setErrorString("用户名或口令错误");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro.setErrorCode(1);
            ro.setErrorString("url没有设置数据库连接参数！");
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stat != null) {
                stat.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return ro;
    }

}
