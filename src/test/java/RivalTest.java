/*
 * Tests how the single rival moves between grid slots around the player and how a hit between them
 * is handled. Each test reloads the race, runs the 91 countdown frames, then places the player at
 * segment 2 of lap 1 at 60 km/h and the rival relative to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RivalTest {
    Car rival;
    Car player;

    @Before
    public void race() throws Exception {
        Race.fresh();
        Race.frames(91);
        rival = Game.rival;
        player = Race.at(2, 0, 60);
    }

    @Test
    public void theRivalDrivesOffTowardsItsGridSpeed() throws Exception {
        Race.frames(30);
        assertTrue(rival.speed > Game.kmh(50));
        assertTrue(rival.distanceTo(player) > 0);
    }

    @Test
    public void overtakenTheRivalMakesWayForTheNextSlotAhead() throws Exception {
        // Placing the rival 2000 beyond the spawnBehind limit makes it count as overtaken, so one
        // frame later it is moved ahead into the next slot up, opponentCount - 2.
        rival.placeOnTrack(1, 2, 0, Game.spawnBehind - 2000);
        Race.frames(1);
        assertEquals(Game.opponentCount - 2, rival.gridSlot);
        assertTrue(rival.distanceTo(player) > Game.spawnAhead - 500);
        // The player's place is one behind the rival's slot while the rival is ahead, and equals
        // it once the rival falls 500 behind.
        assertEquals(rival.gridSlot + 1, Game.playerPlace);
        rival.placeOnTrack(1, 2, 0, -500);
        rival.speed = 0;
        Race.frames(1);
        assertEquals(rival.gridSlot, Game.playerPlace);
    }

    @Test
    public void aRivalFarAheadDropsBackASlotBehindThePlayer() throws Exception {
        rival.gridSlot = 1;
        // A rival 2000 past spawnAhead is sent back behind the player into the next slot down, 1
        // to 2, and the player takes place 2.
        rival.placeOnTrack(1, 2, 0, Game.spawnAhead + 2000);
        Race.frames(1);
        assertEquals(2, rival.gridSlot);
        assertTrue(rival.distanceTo(player) < Game.spawnBehind + 500);
        assertEquals(2, Game.playerPlace);
    }

    @Test
    public void aHitExchangesSpeedAndSetsBothCarsStates() throws Exception {
        rival.placeOnTrack(1, 2, 0, 300);
        rival.speed = Game.kmh(30);
        player.speed = Game.kmh(120);
        // Up to 20 frames are run, stopping at the first frame that sets the static collided flag.
        for (int i = 0; i < 20 && !Car.collided; i++) Race.frames(1);
        assertTrue(Car.collided);
        assertTrue(rival.speed > player.speed);
        assertTrue(rival.frozen);
        assertTrue(player.frozen);
        assertTrue(Game.health < player.maxCp);
    }
}
