/*
 * Tests the squaremap, official, community and economy parsers on small inline JSON payloads and
 * on sample files under stubs/data. Most cases feed a payload that mixes good and bad entries and
 * check that only the good ones come back. The rejects helper then checks that a payload with no
 * usable entry, or of the wrong shape, throws PayloadValidationException. The json and stub
 * helpers turn text or a sample file into the byte arrays the parsers read.
 */
package eu.callatec.atlas.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.callatec.atlas.model.CommunityData;
import eu.callatec.atlas.model.CommunityEntry;
import eu.callatec.atlas.model.EconomyData;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.PlayerActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The stubs/data samples are read through the screen tests; here the rules, inline (Gson reads it leniently). */
class ParsersTest {
    /**
     * Thirty-two hex digits without dashes; the parsers must read this form as UUID_OF_ID, the
     * same digits in dashed form.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    private static final UUID UUID_OF_ID = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");

    @Test
    void squaremapKeepsSafeWorldsMarkersAndPlayersAndRejectsPayloadsWithNone() throws IOException {
        // Of the four world entries only 'ok' is returned: '../x' and 'a b' are dropped, and so is
        // the bare number 3.
        assertEquals(List.of("ok"), SquaremapParser.parseRootSettings(json("{worlds:[{name:'../x'},{name:'a b'},3,{name:'ok'}]}"))
                .worlds().stream().map(w -> w.name()).toList());
        // A payload whose only world is '..' throws, as does a tile size of 512.5.
        rejects(() -> SquaremapParser.parseRootSettings(json("{worlds:[{name:'..'}]}")),
                () -> SquaremapParser.parseRootSettings(json("{worlds:[{name:'w'}],tiles:{size:512.5}}")));

        // The world name passed in is checked on its own, so '../w' throws even with a valid
        // sample settings file.
        rejects(() -> SquaremapParser.parseWorldSettings("../w", stub("tiles/minecraft_overworld/settings.json")),
                () -> SquaremapParser.parseWorldSettings("w", json("{spawn:{x:0,z:0},zoom:{max:3,def:1,extra:2}}")));

        // An unnamed icon on a named one's spot, unknown and malformed markers, and a layer without id are dropped.
        var layers = SquaremapParser.parseMarkers(json("[{id:'l',z_index:3,markers:["
                + "{type:'icon',point:{x:1,z:2},tooltip:'<b>A&amp;B</b>',popup:\"<span class='sm-desc'>D</span>\"},"
                + "{type:'icon',point:{x:1,z:2},tooltip:'icon'},{type:'blob'},{type:'circle',center:{x:0,z:0},radius:-1},"
                + "{type:'polygon',points:[{x:0,z:0},{x:9e9,z:0}]}]},{markers:[]}]"));
        // The second layer has no id, so only layer 'l' is returned.
        assertEquals(1, layers.size());
        // The kept icon's tooltip loses its tags and decodes to A&B, and its popup becomes D; the
        // size 16 by 16 and the zero points are what the parser fills in, since the JSON gives
        // none.
        assertEquals(List.of(new IconMarker("A&B", "D", "", new IconMarker.MarkerPoint(1, 2), 16, 16,
                new IconMarker.MarkerPoint(0, 0), new IconMarker.MarkerPoint(0, 0))), layers.get(0).markers());
        // A layer whose only marker is invalid throws, and so does a payload whose only layer has
        // no id.
        rejects(() -> SquaremapParser.parseMarkers(json("[{id:'l',markers:[{type:'blob'}]}]")),
                () -> SquaremapParser.parseMarkers(json("[{markers:[]}]")));

        // Appended to each player, so only uuid and world differ between the three entries.
        String fields = ",x:1,y:64,z:2,yaw:0,health:20,armor:0";
        var players = SquaremapParser.parsePlayers(json("{players:[{uuid:'" + ID + "',world:'w'"
                + fields + "},{uuid:'nope',world:'w'" + fields + "},{uuid:'" + ID + "',world:'../w'" + fields + "}]}"));
        // The 'nope' uuid and the '../w' world drop their entries, leaving only the first player.
        assertEquals(List.of(UUID_OF_ID), players.stream().map(p -> p.uuid()).toList());
        // An empty players list is valid and gives an empty list, but a list of invalid players,
        // or no players key at all, throws.
        assertEquals(List.of(), SquaremapParser.parsePlayers(json("{players:[]}")));
        rejects(() -> SquaremapParser.parsePlayers(json("{players:[{uuid:'nope'}]}")),
                () -> SquaremapParser.parsePlayers(json("{}")));
    }

    @Test
    void officialFilesKeepValidEntriesAndRejectWhollyInvalidOnes() throws IOException {
        assertEquals("Moderator", OfficialMapParser.parsePlayerRanks(stub("agonia-players.json"))
                .get(UUID.fromString("7e8f9a0b-1c2d-4e3f-9a5b-6c7d8e9f0a1b")).role());
        // The undashed ID is the only key kept; 'bad' and the UUID followed by 'x' are dropped,
        // and a blank role loads as null.
        var ranks = OfficialMapParser.parsePlayerRanks(json("{'" + ID + "':{role:' ',veteran:true},bad:{},'" + UUID_OF_ID + "x':{}}"));
        assertEquals(1, ranks.size());
        assertNull(ranks.get(UUID_OF_ID).role());

        // ' Boat ' maps to BOAT once trimmed, while the unknown 'teleporting' is dropped, leaving
        // an empty map rather than throwing.
        assertEquals(Map.of(UUID_OF_ID, PlayerActivity.BOAT), OfficialMapParser.parsePlayerActivities(json("{'" + ID + "':' Boat '}")));
        assertEquals(Map.of(), OfficialMapParser.parsePlayerActivities(json("{'" + ID + "':'teleporting'}")));

        var markers = OfficialMapParser.parseMarkers(json(
                "[{key:'a',avg:null,average:4.5,ratings:3},{key:'b',count:2.5},{key:'c',avg:6},{key:'d',x:7e7},{name:'no key'},5]"));
        // Only 'a' survives, with 4.5 and 3 taken from average and ratings; 'b', 'c', 'd', the
        // keyless entry and the bare 5 are dropped.
        assertEquals(1, markers.size());
        assertEquals(4.5, markers.get(0).averageRating());
        assertEquals(3, markers.get(0).ratingCount());

        assertEquals(Map.of("smplus_huvudstader", -1, "smplus_regioner", 0), OfficialMapParser.parseCategoryZoom(stub("agonia-categories.json")));
        // Only b:2 is kept; the string '3', 65 and 1.5 are dropped.
        assertEquals(Map.of("b", 2), OfficialMapParser.parseCategoryZoom(json("{a:'3',b:2,c:65,d:1.5}")));

        // Each payload here has no entry the parser keeps, has the wrong root type, or is cut off
        // mid-object, and must throw.
        rejects(() -> OfficialMapParser.parsePlayerRanks(json("{bad:{}}")),
                () -> OfficialMapParser.parsePlayerActivities(json("{'" + ID + "':5}")),
                () -> OfficialMapParser.parseMarkers(json("[{key:' '}]")),
                () -> OfficialMapParser.parseMarkers(json("{}")),
                () -> OfficialMapParser.parseCategoryZoom(json("{a:'3'}")),
                () -> OfficialMapParser.parseCategoryZoom(json("{a:")));
    }

    @Test
    void communityDataDropsBadEntriesAndRejectsOtherSchemas() throws IOException {
        // The slots are id, world, x and the tag list, so each entry below differs from 'a' in one
        // field, except 'e', which has no x.
        String entry = "{id:'%s',world:'%s',name:'N',x:%s,z:0,foundingYear:null,tags:[%s]}";
        CommunityData data = CommunityDataParser.parseValidated(json("{entries:["
                + entry.formatted("a", "w", "1", "' t ','',1") + "," + entry.formatted("b", "w", "1.5", "")
                + "," + entry.formatted("c", "../w", "1", "") + "," + entry.formatted("d", "w", "1", "'t',".repeat(65))
                + ",{id:'e',world:'w',name:'N',z:0}]}"));
        // Tags are trimmed, the empty tag is dropped and the number 1 is kept as "1"; 'b' (x 1.5),
        // 'c' (world '../w'), 'd' (65 tags) and 'e' are dropped.
        assertEquals(List.of(new CommunityEntry("a", "other", "w", "N", "", "", null, "", "", 1, 0, "",
                List.of("t", "1"), false, false, "", "")), data.entries());
        // Schema version 2, a list of invalid entries, a missing entries key and an array root
        // each throw.
        rejects(() -> CommunityDataParser.parseValidated(json("{schemaVersion:2,entries:[]}")),
                () -> CommunityDataParser.parseValidated(json("{entries:[{id:'x'}]}")),
                () -> CommunityDataParser.parseValidated(json("{}")),
                () -> CommunityDataParser.parseValidated(json("[]")));
        // parse, unlike parseValidated, returns the empty data for the array root instead of
        // throwing.
        assertEquals(CommunityData.empty(), CommunityDataParser.parse(json("[]")));
    }

    @Test
    void economyDataKeepsCompaniesWithAShopAndAnOfferSortedByName() throws IOException {
        EconomyData sample = EconomyDataParser.parseValidated(stub("economy-data.json"));
        // The offers of the sample's second company come back in this name order.
        assertEquals(List.of("Bröd", "Diamant", "Eklogg"),
                sample.companies().get(1).offers().stream().map(offer -> offer.displayName()).toList());
        EconomyData data = EconomyDataParser.parseValidated(json("{companies:["
                + "{id:'z',name:'zeta',shops:[{id:'s',world:'w',x:1,z:2}],offers:[{minecraftId:'minecraft:stone'}]},"
                + "{id:'a',name:'Alpha',shops:[{id:'s',world:'w',x:1,z:2},{id:'t',world:'w',x:1},{id:'u',world:'w',x:1,z:0,y:3000},"
                + "{id:'v',world:'w',x:7e7,z:0}],offers:[{minecraftId:'Minecraft:Stone'},{minecraftId:'stone',price:-1},"
                + "{minecraftId:'dirt',quantity:1.5},{minecraftId:'dirt',price:2,quantity:5}]},"
                + "{id:'n',name:'No offers',shops:[{id:'s',world:'w',x:0,z:0}]},{name:'No id'}]}"));
        // 'No offers' has a shop but no offer and 'No id' has no id, so both drop, and the two
        // left are ordered by name.
        assertEquals(List.of("Alpha", "zeta"), data.companies().stream().map(c -> c.name()).toList());
        var alpha = data.companies().get(0);
        // Shop 't' lacks z, 'u' has y 3000 and 'v' has x 7e7, so only 's' remains.
        assertEquals(List.of("s"), alpha.shops().stream().map(shop -> shop.id()).toList());
        // Shop 's' gives no y, and the parser fills in 64.
        assertEquals(64, alpha.shops().get(0).y());
        assertEquals(1, alpha.offers().size());
        // Both stone offers and the dirt offer with quantity 1.5 are dropped, leaving the dirt
        // offer with quantity 5.
        assertEquals(5, alpha.offer("dirt").quantity());
        // Schema version 2, a company with neither shop nor offer, and a missing companies key
        // each throw.
        rejects(() -> EconomyDataParser.parseValidated(json("{schemaVersion:2,companies:[]}")),
                () -> EconomyDataParser.parseValidated(json("{companies:[{id:'n',name:'N'}]}")),
                () -> EconomyDataParser.parseValidated(json("{}")));
        // parse turns an empty byte array into the empty data.
        assertEquals(EconomyData.empty(), EconomyDataParser.parse(new byte[0]));
    }

    /**
     * Checks each call in the order given; the first one that does not throw
     * PayloadValidationException fails the test.
     */
    private static void rejects(Executable... calls) {
        for (Executable call : calls) {
            assertThrows(PayloadValidationException.class, call);
        }
    }

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] stub(String path) throws IOException {
        // The path is resolved against the working directory, so the tests expect to run from the
        // folder that holds stubs/data.
        return Files.readAllBytes(Path.of("stubs/data", path));
    }
}
