/*
 * Runs the QR-code login end to end against a live host: the PC side calls the active object
 * QRCodeLogin through EAI.DAL, the phone side sends HTTP GETs to /qrcode carrying uuid, type and
 * UserName, and ScanLoginPlugin.checkLogin acts as the login manager. startHost runs once for all
 * tests: it fills an in-memory H2 database with users T001 and T002, points the jdbc.url property
 * at it and starts Jetty. The cache manager and the database are shared by every test, so each
 * test that needs a code takes a fresh uuid from getQRCodeUUID.
 */
package com.jaltatec.login.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatec.eai.EAI;
import com.jaltatec.eai.EAIServer;
import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.data.JResponseObject;
import com.jaltatec.login.qrcode.cache.QRCodeLoginCacheManager;
import com.jaltatec.login.qrcode.cache.QRCodeLoginModel;
import com.jaltatec.login.qrcode.core.ScanLoginPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QRCodeLoginTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection is closed,
     * so each later connection opened from jdbc.url sees the same BSUSER table.
     */
    private static final String JDBC_URL = "jdbc:h2:mem:qrcodetest;DB_CLOSE_DELAY=-1";
    /**
     * One client is shared by every phone request.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Server server;
    private static String baseUrl;

    @BeforeAll
    static void startHost() throws Exception {
        try (Connection conn = DriverManager.getConnection(JDBC_URL);
             Statement stat = conn.createStatement()) {
            // The path is relative to the working directory, so the tests must run from the
            // project root.
            stat.execute("RUNSCRIPT FROM 'src/main/resources/BSUSER.sql'");
            // Only these two users exist, so a name such as 9999 stands for an unknown user.
            stat.execute("INSERT INTO BSUSER (F_ZGBH) VALUES ('T001'), ('T002')");
        }
        // JConnection reads this property each time it opens a connection, so it must be set
        // before any phone request arrives.
        System.setProperty("jdbc.url", JDBC_URL);
        // Port 0 lets Jetty pick a free port, which the next line reads back from the first
        // connector.
        server = EAIServer.start(0);
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/qrcode";
    }

    @AfterAll
    static void stopHost() throws Exception {
        server.stop();
    }

    /**
     * Acts as the PC client: sets one parameter and calls methodName by name, which IOM invokes
     * through reflection as methodName(PO, null, null, null).
     */
    private static JResponseObject pc(String methodName, String name, String value) throws Exception {
        JParamObject PO = JParamObject.Create();
        PO.SetValueByParamName(name, value);
        return (JResponseObject) EAI.DAL.IOM("QRCodeLogin", methodName, PO);
    }

    private static String newUuid() throws Exception {
        return (String) pc("getQRCodeUUID", "ProductName", "CRM").getResponseObject("uuid");
    }

    /** Reads more new codes than the cache's heap holds, so that earlier ones are kept off-heap alone. */
    private static void crowdTheHeap() throws Exception {
        for (int i = 0; i < 1000; i++) {
            QRCodeLoginCacheManager.getLoginModel(newUuid());
        }
    }

    /** The phone's request; answers "status body". */
    private static String phone(String query) throws Exception {
        HttpResponse<String> response = HTTP.send(
                HttpRequest.newBuilder(URI.create(baseUrl + query)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Status and body are joined by one space, so "200 {ProductName=CRM}" means status 200
        // with body {ProductName=CRM}.
        return response.statusCode() + " " + response.body();
    }

    private static boolean checkLogin(String userName, String uuid, JResponseObject ro) throws Exception {
        JParamObject PO = JParamObject.Create();
        PO.SetValueByParamName("UserName", userName);
        PO.SetValueByParamName("uuid", uuid);
        // Each call uses a new plug-in, and any failure message is written into ro.
        return new ScanLoginPlugin().checkLogin(PO, ro);
    }

    @Test
    void getQRCodeUUIDCachesTheProductName() throws Exception {
        assertEquals("CRM", QRCodeLoginCacheManager.getLoginModel(newUuid()).getProductName());
    }

    @Test
    void phoneScanIsSeenByThePc() throws Exception {
        String uuid = newUuid();
        // type=1 is the scan; its body echoes the ProductName cached for this uuid.
        assertEquals("200 {ProductName=CRM}", phone("?uuid=" + uuid + "&type=1&UserName=T001"));
        // Crowding the heap before the PC reads means the scan mark must survive in the off-heap
        // store.
        crowdTheHeap();
        JResponseObject ro = pc("checkScanQRCode", "uuid", uuid);
        assertEquals(0, ro.ErrorCode);
        assertEquals("T001", ro.getResponseObject("UserName"));
    }

    @Test
    void phoneConfirmationIsSeenByThePc() throws Exception {
        String uuid = newUuid();
        // A confirmation before any scan gets the same refusal as an unknown user.
        assertEquals("501 用户名或口令错误", phone("?uuid=" + uuid + "&type=2&UserName=T001"));
        phone("?uuid=" + uuid + "&type=1&UserName=T001");
        // Confirmation by T002, a different user from the scanner T001, is refused.
        assertEquals("501 用户名或口令错误", phone("?uuid=" + uuid + "&type=2&UserName=T002"));
        assertEquals("200 登录成功", phone("?uuid=" + uuid + "&type=2&UserName=T001"));
        crowdTheHeap();
        JResponseObject ro = pc("checkLoginConfirm", "uuid", uuid);
        assertEquals(0, ro.ErrorCode);
        assertEquals("T001", ro.getResponseObject("UserName"));
    }

    @Test
    void loginManagerPassesOnlyAfterTheConfirmation() throws Exception {
        String uuid = newUuid();
        JResponseObject ro = new JResponseObject();
        // Before the phone confirms, the check fails and reports the uuid followed by the timeout
        // text.
        assertFalse(checkLogin("T001", uuid, ro));
        assertEquals(uuid + "二维码登录验证已经超时！", ro.getErrorString());
        phone("?uuid=" + uuid + "&type=1&UserName=T001");
        phone("?uuid=" + uuid + "&type=2&UserName=T001");
        // Even after confirmation, only the user who scanned and confirmed passes.
        assertFalse(checkLogin("T002", uuid, new JResponseObject()));
        assertTrue(checkLogin("T001", uuid, new JResponseObject()));
    }

    @Test
    void cacheCheckPrintsTheCachedValue() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so the Chinese text compares exactly.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            QRCodeLoginCacheManager.main(new String[0]);
        } finally {
            // Restored in finally so later tests print to the real console even if main throws.
            System.setOut(out);
        }
        // trim drops the line break after the single printed line.
        assertEquals("缓存值 = false", printed.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void requestWithoutTypeOrUserNameIsIllegal() throws Exception {
        String uuid = newUuid();
        // A missing type and a missing UserName get the same answer.
        assertEquals("501 访问了非法的服务url", phone("?uuid=" + uuid + "&UserName=T001"));
        assertEquals("501 访问了非法的服务url", phone("?uuid=" + uuid + "&type=1"));
    }

    @Test
    void unknownUserIsRefusedAndNothingIsMarked() throws Exception {
        String uuid = newUuid();
        assertEquals("501 用户名或口令错误", phone("?uuid=" + uuid + "&type=1&UserName=9999"));
        assertEquals("501 用户名或口令错误", phone("?uuid=" + uuid + "&type=2&UserName=9999"));
        // The refused requests must leave both flags of the cached model false.
        QRCodeLoginModel model = QRCodeLoginCacheManager.getLoginModel(uuid);
        assertFalse(model.isScanQRCodeSuccessful());
        assertFalse(model.isConfirmLoginSuccessful());
    }

    @Test
    void unknownUuidHasExpired() throws Exception {
        // A uuid that was never issued is reported as expired to the phone, while the PC side
        // answers 502.
        assertEquals("501 二维码已经过期", phone("?uuid=unknown&type=1&UserName=T001"));
        assertEquals("501 二维码已经过期", phone("?uuid=unknown&type=2&UserName=T001"));
        assertEquals(502, pc("checkScanQRCode", "uuid", "unknown").ErrorCode);
        assertEquals(502, pc("checkLoginConfirm", "uuid", "unknown").ErrorCode);
    }

    @Test
    void pcWaitNeedsAUuid() throws Exception {
        for (String methodName : new String[] {"checkScanQRCode", "checkLoginConfirm"}) {
            // A uuid of one space counts as empty, so blank values are rejected like missing ones.
            JResponseObject ro = pc(methodName, "uuid", " ");
            assertEquals(501, ro.ErrorCode);
            assertEquals("参数uuid为空！", ro.getErrorString());
        }
    }

    @Test
    void loginManagerNeedsUserNameAndUuid() throws Exception {
        String uuid = newUuid();
        phone("?uuid=" + uuid + "&type=1&UserName=T001");
        phone("?uuid=" + uuid + "&type=2&UserName=T001");
        JResponseObject ro = new JResponseObject();
        // ro is reused here, and each failure overwrites its error string, so each assertion
        // checks only the latest failure.
        assertFalse(checkLogin("", uuid, ro));
        assertEquals("没有获取到登录的用户名", ro.getErrorString());
        assertFalse(checkLogin("T001", "", ro));
        assertEquals("没有获取到uuid", ro.getErrorString());
    }

    @Test
    void phoneWithoutDataSourceFailsAndMarksNothing() throws Exception {
        String uuid = newUuid();
        // Without the property, JConnection.getInstance throws before the user is looked up.
        System.clearProperty("jdbc.url");
        try {
            assertEquals("501 url没有设置数据库连接参数！", phone("?uuid=" + uuid + "&type=1&UserName=T001"));
            assertEquals("501 url没有设置数据库连接参数！", phone("?uuid=" + uuid + "&type=2&UserName=T001"));
        } finally {
            // The property is global to the JVM, so it is restored even if an assertion fails, to
            // keep later tests working.
            System.setProperty("jdbc.url", JDBC_URL);
        }
        QRCodeLoginModel model = QRCodeLoginCacheManager.getLoginModel(uuid);
        assertFalse(model.isScanQRCodeSuccessful());
        assertFalse(model.isConfirmLoginSuccessful());
    }
}
