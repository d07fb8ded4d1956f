/*
 * Starts the phone with the MIDlet and checks the state left by the initial load: still in the
 * countdown, an 80-segment track, full health, and the player, the starting car and the rival at
 * their grid positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletLoadsTheRaceAndPlacesTheThreeCars() throws Exception {
        Race.launch();
        assertTrue(Game.running);
        assertEquals(40, Game.screenState);
        assertEquals(80, Game.segmentCount);
        Car p = Game.player;
        assertEquals(0, p.trackSection);
        // The player starts on the last segment of section 0, just before segment 0 of section 1,
        // where the starting car stands.
        assertEquals(Game.segmentCount - 1, p.trackPos);
        assertEquals(p.maxCp, Game.health);
        assertEquals(2, Game.startCar.mode);
        assertEquals(2, Game.startCar.dragMode);
        assertEquals(1, Game.startCar.trackSection);
        assertEquals(0, Game.startCar.trackPos);
        assertTrue(Game.rival.active);
        assertEquals(Game.opponentCount - 1, Game.rival.gridSlot);
        // The rival begins half of spawnAhead ahead of the player, in the top grid slot,
        // opponentCount - 1.
        assertEquals(Game.spawnAhead >> 1, Game.rival.distanceTo(p));
    }
}
