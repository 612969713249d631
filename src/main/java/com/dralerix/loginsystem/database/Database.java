/*
 * Storage contract for user accounts keyed by UUID; close is narrowed to throw no checked
 * exception, so try-with-resources needs no extra catch.
 */
package com.dralerix.loginsystem.database;

import java.sql.SQLException;
import java.util.UUID;

public interface Database extends AutoCloseable {
    void initialize() throws SQLException;

    UserRecord findByUuid(UUID uuid) throws SQLException;

    void createUser(UserRecord user) throws SQLException;

    void updateLogin(UUID uuid, String ip) throws SQLException;

    void updatePassword(UUID uuid, String passwordHash) throws SQLException;

    void deleteUser(UUID uuid) throws SQLException;

    @Override
    void close();
}
