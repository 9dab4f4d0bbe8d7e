/*
 * Checks the model rules the game screens use, against data the stub server holds after a login.
 * Tag filters built from the session's attributes are run over plays read from the stub's store;
 * flow resources are loaded in the order events, tags, rosters and then cut into padded clips; a
 * banner lists a clip's tags; an index counter picks the starting camera angle. The stub's store
 * is read only while holding the server's lock, since its thread shares it.
 */
package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalreza.android.app.components.BannerView;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.FlowResource;
import com.zalreza.android.core.models.FlowResources;
import com.zalreza.android.core.models.PlaylistPlay;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.TagAttribute;
import com.zalreza.android.core.models.TagFilter;
import com.zalreza.android.core.models.TagListFilter;
import com.zalreza.android.core.models.TagNumberFilter;
import com.zalreza.android.core.models.TagTextFilter;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.util.IndexCounter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The rules the game screens rest on: tag matching, flow clip building and the starting angle. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest extends AppTestBase {

    /** Logs in, so the session holds the stub server's tag attributes, resources and sport. */
    private Session session() {
        startApp();
        logIn("coach", "secret");
        waitFor(() -> zalreza().session.isRefreshed());
        return zalreza().session;
    }

    /**
     * Fails the test when the store has no item with that id, rather than returning null.
     */
    private static JSONObject byId(JSONArray items, long id) {
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optLong("id") == id)
                return items.optJSONObject(i);
        throw new AssertionError("no " + id);
    }

    /**
     * Keeps the plays' order, so the expected id lists follow play order, not id order.
     */
    private static List<Long> matching(TagFilter filter, List<PlaylistPlay> plays) {
        List<Long> ids = new ArrayList<>();
        for (PlaylistPlay p : plays)
            if (filter.matches(p))
                ids.add(p.uid);
        return ids;
    }

    @Test
    public void listNumberAndTextFiltersMatchPlays() {
        Session session = session();
        JSONArray data = new JSONArray();
        synchronized (server) {
            for (long id : new long[] {5001, 5002, 5003, 5004, 5008})
                data.put(byId(server.store().optJSONArray("plays"), id));
        }
        // In play order 5001, 5008, 5002, 5003, 5004: gains 7, none, 12, -2, 0; downs 1st, 1st, 2nd, 1st, 4th.
        List<PlaylistPlay> plays = PlaylistPlays.playsFromData(data, session.tagAttributes, null).array;

        TagListFilter down = (TagListFilter) TagFilter.tagFilterWithAttribute(session.tagAttributes.tagAttributeForKey("dataAnalysis_down"));
        down.addAllItems();
        // With no item selected the list filter lets all five plays through.
        assertEquals(4, down.items().size());
        assertEquals(5, matching(down, plays).size());
        down.items().get(0).select(true);
        // Selecting the first down item keeps the three first-down plays, in play order.
        assertEquals(List.of(5001L, 5008L, 5003L), matching(down, plays));
        // Plays read without tag attributes, as the downloader reads them, carry no tags to match.
        assertEquals(List.of(), matching(down, PlaylistPlays.playsFromData(data, null, null).array));
        // Reloaded for a new tag set, the list has nothing selected again.
        down.addAllItems();
        assertEquals(5, matching(down, plays).size());

        TagNumberFilter gain = (TagNumberFilter) TagFilter.tagFilterWithAttribute(session.tagAttributes.tagAttributeForKey("dataAnalysis_gain"));
        // "-" is not a number, so the filter stays inactive and every play matches.
        gain.setGreaterThan("-");
        assertFalse(gain.isActive());
        assertEquals(5, matching(gain, plays).size());
        // "1." reads as 1: gains 7 and 12 pass, -2 and 0 fail, and 5008 with no gain never matches
        // a bound.
        gain.setGreaterThan("1.");
        assertEquals(List.of(5001L, 5002L), matching(gain, plays));
        // The upper bound is strict, so gain 12 drops out and only 5001 (gain 7) is left.
        gain.setLessThan("12");
        assertEquals(List.of(5001L), matching(gain, plays));
        gain.setEqualTo("-2.5");
        // Setting equal-to replaces both bounds; the test expects only 5003, whose gain is -2.
        assertEquals(List.of(5003L), matching(gain, plays));

        TagTextFilter formation = (TagTextFilter) TagFilter.tagFilterWithAttribute(session.tagAttributes.tagAttributeForKey("dataAnalysis_formation"));
        formation.setText("GUN");
        // Two plays carry the text; an empty text below switches the filter off again.
        assertEquals(List.of(5001L, 5008L), matching(formation, plays));
        formation.setText("");
        assertEquals(5, matching(formation, plays).size());
    }

    private static List<String> spans(List<FlowClip> clips) {
        List<String> spans = new ArrayList<>();
        for (FlowClip c : clips)
            spans.add(String.format(Locale.US, "%.1f-%.1f", c.start, c.end));
        return spans;
    }

    @Test
    public void flowClipsAreCutFromTheChosenEventsAndPadded() throws Exception {
        Session session = session();
        JSONObject flow;
        synchronized (server) {
            flow = byId(server.store().optJSONArray("playlists"), 1002).getJSONObject("flow");
        }
        // Offense 1-3 s and 5-8 s, Defense 3-5 s, Special Teams 8-9 s; the sport's clips last at least 4 s.
        FlowResources game = new FlowResources();
        game.loadEventsFromData(flow.getJSONArray("tagEvents"), session.tagResources);
        game.loadTagsFromData(flow.getJSONArray("tags"), session.tagAttributes);
        game.loadRostersFromData(flow.getJSONObject("roster"));
        FlowResource offense = game.resourceDict.get(401), defense = game.resourceDict.get(402);
        assertEquals("Tigers", game.athletesTeamFromName("B. Jones"));
        // With no resource selected there are no clips.
        assertEquals(List.of(), game.filterToClipArrayWithLeadIn(0, 0));

        offense.select(true);
        // Short events are widened about their middle to 4 s: 1-3 s becomes 0-4 and 5-8 s becomes
        // 4.5-8.5.
        assertEquals(List.of("0.0-4.0", "4.5-8.5"), spans(game.filterToClipArrayWithLeadIn(0, 0)));
        // The second clip gains 1 s before and 2 s after, 3.5-10.5; the first would start at -1
        // and is held at 0, giving 0-6.
        assertEquals(List.of("0.0-6.0", "3.5-10.5"), spans(game.filterToClipArrayWithLeadIn(1, 2)));
        // Events only touch, so no moment has both an offense and a defense event.
        defense.select(true);
        assertEquals(List.of(), game.filterToClipArrayWithLeadIn(0, 0));

        defense.select(false);
        offense.select(false);
        // The number filter with id 202 set above 3 leaves only the first offense event.
        offense.filtersDict.get(202).asNumber().setGreaterThan("3");
        List<FlowClip> clips = game.filterToClipArrayWithLeadIn(0, 0);
        assertEquals(List.of("0.0-4.0"), spans(clips));
        offense.clearAllFilters();
        // Clearing the filters lets the first event match filter 202 again.
        assertTrue(offense.filtersDict.get(202).matchesEvent(offense.events.get(0)));
        offense.filtersDict.get(203).asText().setText("shot");
        // Text filter 203 set to "shot" leaves only the second offense event.
        assertEquals(List.of("4.5-8.5"), spans(game.filterToClipArrayWithLeadIn(0, 0)));

        // The banner lists a clip's tags; one of an attribute the session does not know gets a blank label.
        TagAttribute unknown = new TagAttribute();
        unknown.readData(new JSONObject("{id: 299, name: 'wind', label: 'Wind', fieldNameNoBrackets: 'wind', type: 'text'}"));
        clips.get(0).tags.add(unknown.newTagWithValue("North"));
        BannerView banner = new BannerView(activity, zalreza());
        banner.build(clips.get(0), null, 1);
        // Labels and values are shown in capitals, and "1/1" is the clip's place among 1 clip.
        assertEquals(List.of("CLIP", "1/1", "OFFENSE - DOWN", "1ST", "OFFENSE - PLAY TYPE", "RUN", "OFFENSE - GAIN", "4",
                "OFFENSE - BALL CARRIER", "A. SMITH", "OFFENSE - TEAM", "TIGERS", "NORTH"), shownTexts(banner));
    }

    @Test
    public void theStartingAngleIsTheOneMostPlaysHave() {
        IndexCounter none = new IndexCounter(List.of("sideline", "endzone", "tower"));
        // With no counts, index 0 is the highest and no index has a count above 0.
        assertEquals(0, none.highestIndex());
        assertEquals(0, none.numIndexesWithCountGreaterThan(0));

        IndexCounter counter = new IndexCounter(List.of("sideline", "endzone", "tower"));
        for (int angle : new int[] {2, 1, 2, 1})
            counter.incrementIndex(angle);
        // Indexes 1 and 2 both reach 2; the lower index wins the tie.
        assertEquals(1, counter.highestIndex());
        assertEquals(2, counter.numIndexesWithCountGreaterThan(0));
        assertEquals(0, counter.numIndexesWithCountGreaterThan(2));
    }
}
