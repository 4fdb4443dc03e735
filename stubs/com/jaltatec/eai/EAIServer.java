package com.jaltatec.eai;

import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.data.JResponseObject;
import com.jaltatec.login.qrcode.core.QRCodeLogin;
import com.jaltatec.login.qrcode.core.ScanLoginPlugin;
import com.jaltatec.login.qrcode.servlet.QRCodeLoginService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Start that does the host application server's part and no more: registers
 * QRCodeLogin with EAI.DAL, serves QRCodeLoginService at /qrcode, and plays
 * the PC client and the login manager once.
 */
public final class EAIServer {

    private EAIServer() {
    }

    public static Server start(int port) throws Exception {
        EAI.DAL.register("QRCodeLogin", new QRCodeLogin());
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(QRCodeLoginService.class, "/qrcode");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Connection database = null;
        if (System.getProperty("jdbc.url") == null) {
            System.setProperty("jdbc.url", "jdbc:h2:mem:eai");
            database = DriverManager.getConnection("jdbc:h2:mem:eai");
            try (Statement stat = database.createStatement()) {
                stat.execute("RUNSCRIPT FROM 'src/main/resources/BSUSER.sql'");
                stat.execute("RUNSCRIPT FROM 'stubs/users.sql'");
            }
        }
        Server server = start(Integer.getInteger("port", 8080));
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            JParamObject PO = JParamObject.Create();
            PO.SetValueByParamName("ProductName", args.length > 0 ? args[0] : "ERP");
            JResponseObject ro = (JResponseObject) EAI.DAL.IOM("QRCodeLogin", "getQRCodeUUID", PO);
            String uuid = (String) ro.getResponseObject("uuid");
            System.out.println("http://localhost:" + port + "/qrcode?uuid=" + uuid);

            PO = JParamObject.Create();
            PO.SetValueByParamName("uuid", uuid);
            waitFor("checkScanQRCode", PO);
            ro = waitFor("checkLoginConfirm", PO);

            PO.SetValueByParamName("UserName", (String) ro.getResponseObject("UserName"));
            JResponseObject loginRO = new JResponseObject();
            boolean passed = new ScanLoginPlugin().checkLogin(PO, loginRO);
            System.out.println(passed + " " + loginRO.getErrorString());
        } finally {
            server.stop();
            if (database != null) {
                database.close();
            }
        }
    }

    /** Asks again while the PC side's wait answers the timeout code 1. */
    private static JResponseObject waitFor(String methodName, JParamObject PO) throws Exception {
        JResponseObject ro;
        do {
            ro = (JResponseObject) EAI.DAL.IOM("QRCodeLogin", methodName, PO);
        } while (ro.ErrorCode == 1);
        System.out.println(methodName + ": " + ro.ErrorCode + " " + ro.getErrorString()
                + " UserName=" + ro.getResponseObject("UserName"));
        return ro;
    }
}
