/*
 * Holds the state of one QR-code login attempt. This is a random uuid fixed at construction, a
 * scan flag and a confirm flag that stay false until set, and the user and product names filled in
 * along the way. It is Serializable so the cache can hold it off-heap.
 */
package com.jaltatec.login.qrcode.cache;

import java.io.Serializable;
import java.util.UUID;

/**
 * 二维码登录信息
 */

public class QRCodeLoginModel implements Serializable{

    private static final long serialVersionUID = -521372154962083435L;
    private String uuid = null;// 同一个二维码唯一标识
    private boolean scanQRCodeSuccessful = false;// 是否扫描二维码成功
    private boolean confirmLoginSuccessful = false;// 是否确认登录成功

    private String userName = null;// 登录用户名
    private String productName = null;

    public QRCodeLoginModel(){
        // Each model gets a fresh random uuid string; with no setter, the key it is cached under
        // stays fixed.
        this.uuid = UUID.randomUUID().toString();
    }

    public String getUUID() {
        return uuid;
    }


    public boolean isScanQRCodeSuccessful() {
        return scanQRCodeSuccessful;
    }

    public void setScanQRCodeSuccessful(boolean scanQRCodeSuccessful) {
        this.scanQRCodeSuccessful = scanQRCodeSuccessful;
    }

    public boolean isConfirmLoginSuccessful() {
        return confirmLoginSuccessful;
    }

    public void setConfirmLoginSuccessful(boolean confirmLoginSuccessful) {
        this.confirmLoginSuccessful = confirmLoginSuccessful;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
