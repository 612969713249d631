/*
 * Immutable account data: identity, stored password hash, platform, creation time, last login and
 * last IP.
 */
package com.dralerix.loginsystem.database;

import java.time.Instant;
import java.util.UUID;

public record UserRecord(
        UUID uuid,
        String username,
        String passwordHash,
        String platform,
        Instant createdAt,
        Instant lastLogin,
        String lastIp
) {
}
