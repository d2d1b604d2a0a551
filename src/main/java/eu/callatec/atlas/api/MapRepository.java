/*
 * Declares the contract for map data: squaremap root and per-world settings, the world list,
 * per-world marker layers, player snapshots, and community, economy, rank, official-marker and
 * category-zoom data. Lookups that may find nothing return Optional; the rest return lists, maps
 * or data objects. The refresh methods take a force flag, and shutdown ends the repository's work.
 */
package eu.callatec.atlas.api;

import eu.callatec.atlas.model.CommunityData;
import eu.callatec.atlas.model.EconomyData;
import eu.callatec.atlas.model.MapStatus;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.PlayerActivity;
import eu.callatec.atlas.model.PlayerRankInfo;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapRootSettings;
import eu.callatec.atlas.model.SquaremapWorldInfo;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.model.TileImage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface MapRepository {
    Optional<SquaremapRootSettings> getRootSettings();

    List<SquaremapWorldInfo> getWorlds();

    Optional<SquaremapWorldSettings> getWorldSettings(String worldName);

    List<MarkerLayer> getMarkers(String worldName);

    List<SquaremapPlayerSnapshot> getPlayers();

    Map<UUID, PlayerActivity> getPlayerActivities();

    CommunityData getCommunityData();

    EconomyData getEconomyData();

    Map<UUID, PlayerRankInfo> getPlayerRanks();

    List<OfficialMarkerInfo> getOfficialMarkers();

    Map<String, Integer> getCategoryMinimumZooms();

    /**
     * A tile is addressed by world name, zoom and tile x and y. requestTile takes the same four
     * values, and pumpTileRequests takes a maximum count.
     */
    Optional<TileImage> getTile(String worldName, int zoom, int tileX, int tileY);

    MapStatus status();

    void refreshAll(boolean force);

    void refreshMarkerData(boolean force);

    void refreshWorld(String worldName, boolean force);

    void refreshPlayers(boolean force);

    void refreshCommunityData(boolean force);

    void refreshEconomyData(boolean force);

    void requestTile(String worldName, int zoom, int tileX, int tileY);

    void pumpTileRequests(int maxCount);

    void shutdown();
}
