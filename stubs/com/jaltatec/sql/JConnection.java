package com.jaltatec.sql;

import com.jaltatec.eai.data.JParamObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the host application server's pooled connection: opens a JDBC
 * connection to the URL of the system property jdbc.url, the host's data-source setting.
 */
public class JConnection {

    private final Connection connection;

    private JConnection(Connection connection) {
        this.connection = connection;
    }

    public static JConnection getInstance(JParamObject PO) throws SQLException {
        String url = System.getProperty("jdbc.url");
        if (url == null) {
            throw new SQLException("no data source: the system property jdbc.url is not set");
        }
        return new JConnection(DriverManager.getConnection(url));
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void close() throws SQLException {
        connection.close();
    }
}
