/*
 * Checks the marker helpers against small hand-built inputs: search normalization and layer
 * filtering, Swedish and English label classification, deduplication of economy shops by world,
 * name and distance, and the nearest-city lookup used for Discord presence. The private factories
 * at the end build the records with fixed values in the fields the checks don't vary. The tests
 * share no state, so they can run in any order.
 */
package eu.callatec.atlas.util;

import eu.callatec.atlas.model.EconomyShop;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.SquaremapMarker;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static eu.callatec.atlas.util.EconomyMarkerDeduplicator.isSameCompanyLocation;
import static eu.callatec.atlas.util.EconomyMarkerDeduplicator.matchesOfficialMarker;
import static eu.callatec.atlas.util.MarkerClassifier.*;
import static org.junit.jupiter.api.Assertions.*;

class MarkerUtilTest {
    @Test
    void searchNormalizesAndKeepsMatchingMarkersOrWholeLayers() {
        // Normalizing lowercases the text, drops diacritics (Ö becomes o), turns the tab and
        // newline run into one space and trims both ends.
        assertEquals("foretag ovrigt", MarkerSearch.normalize(" FÖRETAG \t\n Övrigt "));
        MarkerLayer shops = layer("Butiker", icon("Ölbutik"), icon("Smedja"));
        MarkerLayer cities = layer("Städer", icon("Novem"));
        List<MarkerLayer> all = List.of(shops, cities, layer("Övrigt"));
        // The query is normalized as well, so "OLBUTIK" finds "Ölbutik". Only that marker survives
        // from its layer, and layers with no match drop out.
        assertEquals(List.of("Ölbutik"), MarkerSearch.filter(all, "OLBUTIK").stream()
                .flatMap(l -> l.markers().stream()).map(SquaremapMarker::label).toList());
        // A matching layer name keeps all its markers; empty layers are dropped.
        assertEquals(List.of(cities), MarkerSearch.filter(all, "stader"));
        // "Övrigt" matches by layer name but has no markers, so the result is empty.
        assertEquals(List.of(), MarkerSearch.filter(all, "ovrigt"));
    }

    @Test
    void classifierMatchesSwedishAndEnglishWords() {
        // Both a doubled space and no space between End and Portal count as an End portal label.
        assertTrue(isCasinoLabel("Kasino Royal") && isCasinoLabel("CASINO") && isEndPortalLabel("End  Portal")
                && isEndPortalLabel("Endportal"));
        List.of("Klädbutik", "Affär", "Företag", "Store").forEach(l -> assertTrue(isCommercialLabel(l), l));
        List.of("Sevärdhet", "Museum", "Nether Portal").forEach(l -> assertTrue(isPointOfInterestLabel(l), l));
        assertFalse(isEndPortalLabel("Nether Portal") || isCommercialLabel("Novem") || isCasinoLabel("Novem"));
        // A null label gives false rather than throwing.
        assertFalse(isCasinoLabel(null) || isCommercialLabel(null) || isPointOfInterestLabel(null) || isEndPortalLabel(null));
    }

    @Test
    void economyDeduplicationNeedsSameWorldNameAndNearness() {
        var shop = shop("world", 0, 0);
        // Four blocks apart on z still counts as the same location; three and five blocks apart on
        // x and z does not.
        assertTrue(isSameCompanyLocation(shop, shop("world", 0, 4)));
        assertFalse(isSameCompanyLocation(shop, shop("world", 3, 5)));
        assertFalse(isSameCompanyLocation(shop, shop("nether", 0, 0)));
        // Labels are compared after normalizing, so case, Ä and the doubled space don't matter. A
        // marker 32 blocks from the shop matches, while the same label 33 blocks away fails two
        // lines below.
        assertTrue(matchesOfficialMarker("Järn AB", "Smedjan", shop, "JÄRN  AB butik", 32, 0));
        // With an empty company name, the shop name "Smedjan" is matched against the label
        // instead.
        assertTrue(matchesOfficialMarker("", "Smedjan", shop, "smedjan", 0, 10));
        assertFalse(matchesOfficialMarker("Järn AB", "Smedjan", shop, "Järn AB", 33, 0));
        // A blank company name together with a null shop name matches nothing.
        assertFalse(matchesOfficialMarker(" ", null, shop, "Bageri", 0, 0));
    }

    @Test
    void presenceFindsNearestCityOrCapitalInTheSameWorld() {
        String world = "minecraft_overworld";
        var markers = List.of(info("Novem", world, 100, "Stad"), info("Kungsholm", world, 300, "Huvudstad"),
                info("Gruva", world, 5, "Gruvor"), info("Netherby", "minecraft_the_nether", 0, "City"));
        // From x 0, the mine at x 5 is nearer but not a city, and Netherby at distance 0 is in
        // another world, so Novem at 100 is found; "Stad" maps to CITY.
        assertEquals(Optional.of("Novem CITY"), near(markers, world, 0));
        // At x 250, Kungsholm ("Huvudstad", 50 away) wins over Novem (150 away) and is reported as
        // CAPITAL.
        assertEquals(Optional.of("Kungsholm CAPITAL"), near(markers, world, 250));
        // The nearest city is 4900 blocks away, which is out of range.
        assertEquals(Optional.empty(), near(markers, world, 5000));
    }

    private static Optional<String> near(List<OfficialMarkerInfo> markers, String world, double x) {
        return DiscordPresenceLocationResolver.findNearbyLocation(markers, world, x, 0).map(l -> l.name() + " " + l.kind());
    }

    private static EconomyShop shop(String world, int x, int z) {
        return new EconomyShop("1", "Smedjan", world, x, 64, z);
    }

    private static OfficialMarkerInfo info(String name, String world, double x, String category) {
        return new OfficialMarkerInfo(name, world, x, 0, category, name, null, false, 0, 0);
    }

    private static IconMarker icon(String label) {
        return new IconMarker(label, "", "icon", new SquaremapMarker.MarkerPoint(0, 0), 16, 16, null, null);
    }

    private static MarkerLayer layer(String name, SquaremapMarker... markers) {
        return new MarkerLayer(name, name, false, true, 0, 0, 0, List.of(markers));
    }
}
