/*
 * Loads four JDBC settings (driver class, URL, user name and password) from an XML resource on the
 * class path into static fields, which the getters then return. loadDBConfig has to run first;
 * until then every getter returns null. Each value is the trimmed text of the first element with
 * the matching tag, wherever that element sits in the document.
 */
package br.com.jalnomex.lyria.config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Database settings, read from lyria/dbconfig.xml on the class path.
 */
public class LyriaDBConfig {

    private static String jdbcDriver;
    private static String jdbcUrl;
    private static String dbUsername;
    private static String dbPassword;

    public static void loadDBConfig() throws IOException, ParserConfigurationException, SAXException {
        try (InputStream in = LyriaDBConfig.class.getResourceAsStream("/lyria/dbconfig.xml")) {
            if (in == null) {
                throw new IOException("lyria/dbconfig.xml not found on the class path");
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            // item(0) is null when a tag is absent, so getTextContent throws NullPointerException;
            // any setting assigned before that point keeps its new value.
            jdbcDriver = doc.getElementsByTagName("driver").item(0).getTextContent().trim();
            jdbcUrl = doc.getElementsByTagName("url").item(0).getTextContent().trim();
            dbUsername = doc.getElementsByTagName("username").item(0).getTextContent().trim();
            dbPassword = doc.getElementsByTagName("password").item(0).getTextContent().trim();
        }
    }

    public static String getJDBCDriver() {
        return jdbcDriver;
    }

    public static String getJDBCUrl() {
        return jdbcUrl;
    }

    public static String getDBUsername() {
        return dbUsername;
    }

    public static String getDBPassword() {
        return dbPassword;
    }
}
