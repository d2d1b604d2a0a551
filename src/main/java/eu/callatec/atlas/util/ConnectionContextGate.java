package eu.callatec.atlas.util;

import java.util.Objects;

/**
 * Tracks the live connection so background work can tell whether the connection it started on is
 * still the current one. The tick thread updates it while worker threads ask it.
 */
public final class ConnectionContextGate {
    /**
     * One connection generation; connectionKey is null and active false when there is no live
     * connection.
     */
    public record Lease(long generation, String connectionKey, boolean active) {
    }

    private volatile Lease current = new Lease(0L, null, false);

    /**
     * Starts a new generation only when the key changes; null means no live connection.
     */
    public synchronized Lease update(String connectionKey) {
        if (!Objects.equals(this.current.connectionKey(), connectionKey)) {
            this.current = new Lease(this.current.generation() + 1, connectionKey, connectionKey != null);
        }
        return this.current;
    }

    public Lease snapshot() {
        return this.current;
    }

    public boolean isCurrent(Lease lease) {
        return lease != null && lease.generation() == this.current.generation();
    }

    public boolean permits(Lease lease) {
        return isCurrent(lease) && lease.active();
    }
}
