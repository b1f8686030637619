/*
 * Reads and writes one players row per UUID through two helpers: select returns one column as
 * text, and update runs a prepared statement with positional values. Each call opens and closes
 * its own JDBC connection. A failure is logged and becomes null for a read or nothing for a write,
 * so callers cannot tell a missing row from a database error.
 */
package com.evbenex.common.managers;

import com.evbenex.common.EvbeNexPlatform;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Keeps each player's password hash and recovery question and answer hash in data.db, a SQLite
 * file in the platform data folder. A database failure is logged, not thrown.
 */
public class DataManager {

    private final EvbeNexPlatform platform;
    private final String url;

    public DataManager(EvbeNexPlatform platform) {
        this.platform = platform;
        url = "jdbc:sqlite:" + new File(platform.getDataFolder(), "data.db").getPath();
        // question_id -1 marks no recovery question; a row created by updatePassword gets it by
        // default.
        update("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, password TEXT, "
                + "question_id INTEGER NOT NULL DEFAULT -1, answer TEXT)");
    }

    public String getPassword(UUID uuid) {
        return select("password", uuid);
    }

    /**
     * Registers the player too when no row is there yet.
     */
    public void updatePassword(UUID uuid, String hash) {
        // Upsert: the first call inserts the row with question -1, and later calls replace only
        // the password, keeping any recovery data.
        update("INSERT INTO players (uuid, password) VALUES (?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET password = excluded.password", uuid.toString(), hash);
    }

    public void setRecovery(UUID uuid, int questionId, String answerHash) {
        // Changes only an existing row; for an unregistered UUID nothing is written.
        update("UPDATE players SET question_id = ?, answer = ? WHERE uuid = ?", questionId, answerHash, uuid.toString());
    }

    public int getRecoveryQuestionId(UUID uuid) {
        String questionId = select("question_id", uuid);
        // No row, or a failed read, gives -1, the same as no question set.
        return questionId == null ? -1 : Integer.parseInt(questionId);
    }

    public String getRecoveryAnswer(UUID uuid) {
        return select("answer", uuid);
    }

    public void removeRecovery(UUID uuid) {
        setRecovery(uuid, -1, null);
    }

    private String select(String column, UUID uuid) {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString(1) : null;
        } catch (SQLException e) {
            platform.getLogger().log(Level.SEVERE, "Could not read from the database", e);
            return null;
        }
    }

    private void update(String sql, Object... values) {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        } catch (SQLException e) {
            platform.getLogger().log(Level.SEVERE, "Could not write to the database", e);
        }
    }
}
