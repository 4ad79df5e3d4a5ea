// Replacement written for the stand-in server, not the real CuriosPaper: table storage on SQLite.
package org.bg52.curiospaper.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Rows of the plug-ins' own tables in one SQLite file. Every call runs on a single worker thread,
 * so calls finish in the order they were made and never on the server thread. Table and column
 * names are the callers' own identifiers; values always go in as statement parameters.
 */
public class CuriosStorageAPI {

    private final String url;
    // A daemon thread, so a server that never disables this plug-in can still exit.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CuriosPaper-Storage");
        thread.setDaemon(true);
        return thread;
    });

    public CuriosStorageAPI(File file) {
        this.url = "jdbc:sqlite:" + file.getPath();
    }

    /** The MySQL column types are not used: this storage is SQLite only. */
    public CompletableFuture<Void> registerTable(String table, Map<String, String> sqliteColumns,
                                                 Map<String, String> mysqlColumns, List<String> primaryKeys) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        sqliteColumns.forEach((name, type) -> sql.append(name).append(' ').append(type).append(", "));
        sql.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append("))");
        return run(c -> {
            try (Statement st = c.createStatement()) {
                st.execute(sql.toString());
            }
            return null;
        });
    }

    /**
     * An empty map selects every row. Values come back as SQLite stored them: text as String,
     * integers as Integer or Long.
     */
    public CompletableFuture<List<Map<String, Object>>> selectRows(String table, Map<String, Object> where) {
        List<String> cols = new ArrayList<>(where.keySet());
        String sql = "SELECT * FROM " + table + (cols.isEmpty() ? "" : " WHERE " + String.join(" = ? AND ", cols) + " = ?");
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, cols, where); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnName(i), rs.getObject(i));
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    /** Inserts the row, or updates its non-key columns when a row with the same keys exists. */
    public CompletableFuture<Void> upsertRow(String table, Map<String, Object> row, List<String> primaryKeys) {
        List<String> cols = new ArrayList<>(row.keySet());
        StringJoiner updates = new StringJoiner(", ");
        for (String col : cols) {
            if (!primaryKeys.contains(col)) updates.add(col + " = excluded." + col);
        }
        String sql = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                + "?, ".repeat(cols.size() - 1) + "?) ON CONFLICT(" + String.join(", ", primaryKeys)
                + ") DO UPDATE SET " + updates;
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, cols, row)) {
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Lets the queued calls finish, so writes made during shutdown are not lost. */
    public void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<String> cols, Map<String, Object> values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < cols.size(); i++) ps.setObject(i + 1, values.get(cols.get(i)));
        return ps;
    }

    private <T> CompletableFuture<T> run(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection c = DriverManager.getConnection(url)) {
                return query.run(c);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    private interface Query<T> {
        T run(Connection c) throws SQLException;
    }
}
