package br.com.jalnomex.lyria.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query on the connection of DB: the SQL is built with addSQL, prepared by activateStatement and
 * run by execSQL, which stands on the first row; getNext gives that first row at its first call,
 * then moves on.
 */
public class DBQuery {

    private final StringBuilder sql = new StringBuilder();
    private PreparedStatement statement;
    private ResultSet resultSet;
    /**
     * True while resultSet stands on a row; the getters read the row only then.
     */
    private boolean onRow;
    /**
     * Marks that execSQL has already advanced to the first row, so the next getNext must not
     * advance again.
     */
    private boolean firstRow;

    public void clearSQL() {
        sql.setLength(0);
    }

    public void addSQL(String text) {
        sql.append(text);
    }

    public void activateStatement() throws SQLException {
        statement = DB.getConnection().prepareStatement(sql.toString());
    }

    /**
     * Parameter indexes start at 1, as in JDBC.
     */
    public void setParamAsString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public void setParamAsInteger(int index, int value) throws SQLException {
        statement.setInt(index, value);
    }

    public void execSQL() throws SQLException {
        resultSet = statement.executeQuery();
        // Advancing here lets the caller read the first row right after execSQL; an empty result
        // leaves onRow false.
        onRow = resultSet.next();
        firstRow = true;
    }

    public boolean getNext() throws SQLException {
        if (!firstRow) {
            onRow = resultSet.next();
        }
        firstRow = false;
        return onRow;
    }

    public int getIntegerByName(String column) throws SQLException {
        // Off a row, the getters give 0 and null instead of throwing.
        return onRow ? resultSet.getInt(column) : 0;
    }

    public String getStringByName(String column) throws SQLException {
        return onRow ? resultSet.getString(column) : null;
    }

    /**
     * Closes the result set; calling it again does nothing.
     */
    public void close() {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            System.err.println(e);
        }
        // Clearing the fields makes a second close do nothing and leaves the getters giving their
        // defaults.
        resultSet = null;
        onRow = false;
    }

    /**
     * Closes the statement; calling it again does nothing.
     */
    public void release() {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            System.err.println(e);
        }
        statement = null;
    }
}
