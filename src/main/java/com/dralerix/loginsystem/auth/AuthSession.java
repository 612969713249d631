/*
 * Holds the per-player state that AuthManager shares between the main thread and its worker pool,
 * with each field volatile so a write on one thread is visible on the other. beginOperation and
 * endOperation act as a one-slot flag that lets callers refuse overlapping commands. A
 * timeoutTaskId of -1 means no countdown task is scheduled.
 */
package com.dralerix.loginsystem.auth;

import net.kyori.adventure.bossbar.BossBar;

public final class AuthSession {
    private volatile AuthState state;
    private volatile int attempts;
    private volatile boolean operationInProgress;
    private volatile InventorySnapshot inventorySnapshot;
    private volatile int timeoutTaskId = -1;
    private volatile BossBar timeoutBossBar;

    public AuthSession(AuthState state) { this.state = state; }

    public AuthState state() { return state; }
    public void state(AuthState state) { this.state = state; }
    public int attempts() { return attempts; }
    public int incrementAttempts() { return ++attempts; }
    public boolean beginOperation() {
        if (operationInProgress) return false;
        operationInProgress = true;
        return true;
    }
    public void endOperation() { operationInProgress = false; }
    public InventorySnapshot inventorySnapshot() { return inventorySnapshot; }
    public void inventorySnapshot(InventorySnapshot snapshot) { this.inventorySnapshot = snapshot; }
    public int timeoutTaskId() { return timeoutTaskId; }
    public void timeoutTaskId(int timeoutTaskId) { this.timeoutTaskId = timeoutTaskId; }
    public BossBar timeoutBossBar() { return timeoutBossBar; }
    public void timeoutBossBar(BossBar timeoutBossBar) { this.timeoutBossBar = timeoutBossBar; }
}
