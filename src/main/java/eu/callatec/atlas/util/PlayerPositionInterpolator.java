package eu.callatec.atlas.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Smooths player markers between the few position updates a second that squaremap sends: each
 * new position is approached from where the player was drawn over a fixed duration. Used from the
 * render thread only.
 */
public final class PlayerPositionInterpolator {
    public record Position(double x, double z) {
    }

    private record Track(String world, double fromX, double fromZ, double toX, double toZ, long startNanos) {
    }

    private final long durationNanos;
    private final double teleportDistance;
    private final Map<UUID, Track> tracks = new HashMap<>();

    public PlayerPositionInterpolator(long durationNanos, double teleportDistance) {
        this.durationNanos = Math.max(1L, durationNanos);
        this.teleportDistance = teleportDistance;
    }

    /**
     * Returns where to draw the player now. A new player, a world change or a move longer than
     * teleportDistance jumps straight to the target.
     */
    public Position update(UUID uuid, String world, double x, double z, long nowNanos) {
        Track track = this.tracks.get(uuid);
        if (track == null || !Objects.equals(track.world(), world)
                || Math.hypot(x - track.toX(), z - track.toZ()) > this.teleportDistance) {
            this.tracks.put(uuid, new Track(world, x, z, x, z, nowNanos));
            return new Position(x, z);
        }
        if (x != track.toX() || z != track.toZ()) {
            Position drawn = positionAt(track, nowNanos);
            track = new Track(world, drawn.x(), drawn.z(), x, z, nowNanos);
            this.tracks.put(uuid, track);
        }
        return positionAt(track, nowNanos);
    }

    public void retainPlayers(Set<UUID> players) {
        this.tracks.keySet().retainAll(players);
    }

    public void clear() {
        this.tracks.clear();
    }

    private Position positionAt(Track track, long nowNanos) {
        double progress = Math.min(1.0, Math.max(0.0, (nowNanos - track.startNanos()) / (double) this.durationNanos));
        return new Position(
                track.fromX() + (track.toX() - track.fromX()) * progress,
                track.fromZ() + (track.toZ() - track.fromZ()) * progress
        );
    }
}
