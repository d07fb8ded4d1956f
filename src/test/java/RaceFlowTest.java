/*
 * Checks the race from countdown to results through whole frames, each test starting from a
 * reloaded race via Race.fresh and driving Game.tick in steps of 136 ms. State is set directly on
 * Game and Car between frames, and the asserts read the fields the tick updates: screen state,
 * speeds, health and its colour, dirty flags, checkpoints, score and the results text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceFlowTest {
    @Before
    public void race() throws Exception {
        Race.fresh();
    }

    @Test
    public void theCountdownHoldsTheCarsThenARivalFarBehindIsTakenOut() throws Exception {
        // 60 frames of 136 ms is 8160 ms, still inside the countdown (screen state 40), so both
        // cars must stand still.
        Race.frames(60);
        assertEquals(40, Game.screenState);
        assertEquals(0, Game.player.speed);
        assertEquals(0, Game.rival.speed);
        assertEquals(2, Game.countdownStep);
        Car rival = Game.rival;
        // The rival is put on lap index 0 at the player's segment with an offset of -3000, which
        // this test relies on as being far enough behind to be taken out when the countdown ends.
        rival.placeOnTrack(0, Game.player.trackPos, 0, -3000);
        // 60 + 31 = 91 frames is where the countdown has ended; the other tests skip it the same
        // way.
        Race.frames(31);
        assertEquals(0, Game.screenState);
        assertFalse(rival.active);
        Race.frames(10);
        assertTrue(Game.player.speed > 0);
    }

    @Test
    public void damageTurnsTheHealthBarRedAndWarnsAtHalfAndAQuarter() throws Exception {
        Race.frames(91);
        Game.rival.active = false;
        // Health starts one above the 12 the colour formula divides by, so a single hit at segment
        // 37 crosses the half mark.
        Game.health = 13;
        Race.at(37, -400, 150);
        Race.frames(10);
        assertTrue(Game.health < 12);
        // Red stays full while green scales with health out of 12; for example, health 9 gives
        // green 255 * 9 / 12 = 191, colour 0xffbf00.
        assertEquals(0xff0000 | (255 * Game.health / 12) << 8, Game.healthColor);
        assertEquals(1, Game.eventKind);
        assertEquals(50, Game.eventValue);
        Race.at(37, -400, 150);
        Race.frames(10);
        assertTrue(Game.health < 6);
        assertEquals(20, Game.eventValue);
        assertEquals(1, Game.healthBlink);
    }

    @Test
    public void aDirtyPartIsRedrawnAndItsBitCleared() throws Exception {
        Race.frames(1);
        assertEquals(0, Game.dirtyFlags);
        assertEquals(0x00ff00, Race.pixel(Game.hud, 70, 4));
        Game.health = 6;
        Race.frames(1);
        // Changing health alone does not repaint the HUD; the bar keeps its old pixel until bit 8
        // of dirtyFlags is set.
        assertEquals(0x00ff00, Race.pixel(Game.hud, 70, 4));
        Game.dirtyFlags |= 8;
        Race.frames(1);
        assertEquals(0, Game.dirtyFlags);
        // With health 6 the bar no longer reaches x = 70, which now shows the background, while x
        // = 30 is still green.
        assertEquals(0x202020, Race.pixel(Game.hud, 70, 4));
        assertEquals(0x00ff00, Race.pixel(Game.hud, 30, 4));
    }

    @Test
    public void aCheckpointStoresItsColourAndTheLapAddsScore() throws Exception {
        Race.frames(91);
        Game.rival.active = false;
        Race.at(20, 0, 100);
        // At 100 km/h, 15 frames carry the car from segment 20 over the first checkpoint, which
        // only adds bonus points; score stays 0.
        Race.frames(15);
        assertEquals(0xffff00, Game.checkpointMarks[0][1]);
        assertTrue(Game.checkpointFlash > 0);
        assertEquals(Game.checkpointPoints[0], Game.bonusPoints);
        assertEquals(0, Game.score);
        // Segment 79 is the last of the 80, so crossing it moves the player from section 1 to
        // section 2 and adds that lap's score.
        Race.at(79, 0, 100);
        Race.frames(15);
        assertEquals(2, Game.player.trackSection);
        assertEquals(Game.lapScores[1], Game.score);
    }

    @Test
    public void afterTheLastLapTheCarCoastsToAStopAndTheResultsShow() throws Exception {
        Race.frames(91);
        Game.rival.active = false;
        Car p = Game.player;
        // Section 2 is the lap this test treats as the last one, so crossing segment 79 ends the
        // race.
        p.placeOnTrack(2, 79, 0, 0);
        p.speed = Game.kmh(100);
        Game.objectHits = 2;
        Race.frames(15);
        assertTrue(Game.raceOver);
        assertNull(Game.results);
        // The results text is only built once the car has coasted to a stop, 60 frames later here.
        Race.frames(60);
        assertEquals(0, p.speed);
        assertNotNull(Game.results);
        assertTrue(Game.results.startsWith("PLACE " + (Game.playerPlace + 1) + "\nSCORE 2000\n"));
        assertTrue(Game.results.indexOf("HITS 2\n") > 0);
    }
}
