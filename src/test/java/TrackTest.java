/*
 * Drives the player alone over set spots of the track (ramps, obstacles, objects, barriers, open
 * edges and the verge) and checks the effects on air time, position, health, speed and respawn.
 * Race.alone runs the countdown and removes the rival first, and each case puts the player at the
 * start of a segment with Race.at before stepping frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TrackTest {
    @Before
    public void race() throws Exception {
        Race.alone();
    }

    /**
     * Steps single frames until the player's airborne state, meaning a nonzero airTime, matches
     * the argument; gives up after 200 frames and returns how many frames ran.
     */
    static int framesTill(boolean airborne) throws Exception {
        int n = 0;
        while ((Game.player.airTime != 0) != airborne && n < 200) {
            Race.frames(1);
            n++;
        }
        return n;
    }

    @Test
    public void rampsAndTheCrestLaunchTheCarAndItLands() throws Exception {
        // Each pair is a segment and lateral position; the first four are ramps on a given side,
        // and the last, at the centre of segment 30, is the crest.
        int[][] launches = {{9, 300}, {57, -300}, {69, 300}, {69, -300}, {30, 0}};
        for (int i = 0; i < launches.length; i++) {
            Race.at(launches[i][0], launches[i][1], 150);
            int slot = Game.airSlot;
            assertTrue(framesTill(true) < 60);
            assertTrue(framesTill(false) < 100);
            assertTrue(Game.landingDust > 0 || Game.shakeTime > 0);
            // Each ramp jump must move to a new airSlot and record a positive distance there; the
            // crest is not checked this way.
            if (i < 4) assertTrue(Game.airSlot != slot && Game.airDistance[Game.airSlot] > 0);
        }
        // The ramp at segment 57 sits on the -300 side, so driving there at +300 never leaves the
        // ground.
        Race.at(57, 300, 150);
        Race.frames(20);
        assertEquals(0, Game.player.airTime);
    }

    @Test
    public void obstaclesGrazeMirrorAndStop() throws Exception {
        Car p = Race.at(37, -120, 100);
        Race.frames(12);
        // A graze from -120 at segment 37 pushes the car inward, and the mirrored case at segment
        // 40 from +120 does the same.
        assertTrue(p.lateral > -150);
        Race.at(40, 120, 100);
        Race.frames(12);
        assertTrue(p.lateral < 150);
        // The damage taken so far is booked in totalDamage, so it and health add up to maxCp.
        assertEquals(Game.player.maxCp, Game.health + Game.totalDamage);
        p = Race.at(37, -400, 100);
        Race.frames(12);
        // Hitting the obstacle squarely at -400 stops the car on segment 38, costs health and
        // brings it below 60 km/h.
        assertEquals(38, p.trackPos);
        assertTrue(Game.health < p.maxCp);
        assertTrue(p.speed < Game.kmh(60));
    }

    @Test
    public void solidBreakableAndPickupObjects() throws Exception {
        Car p = Race.at(24, -350, 100);
        Race.frames(12);
        assertEquals(25, p.trackPos);
        assertTrue(Game.health < p.maxCp);
        p = Race.at(51, 300, 100);
        Race.frames(12);
        // The breakable object at segment 51 on the +300 side flashes and shakes the screen, and
        // the car goes on to segment 52 slowed below 90 on the display.
        assertTrue(Car.flashTimer > 0);
        assertTrue(Game.shakeTime > 0);
        assertEquals(52, p.trackPos);
        assertTrue(Game.displaySpeed(p.speed) < 90);
        Race.at(53, 0, 100);
        Race.frames(12);
        // The pickup at segment 53 in the middle counts as an object hit and raises event kind 3.
        assertEquals(1, Game.objectHits);
        assertEquals(3, Game.eventKind);
        assertTrue(Game.eventTime > 0);
    }

    @Test
    public void barriersHoldTheCarAndClosedLanesAreOffTheRoad() throws Exception {
        Car p = Race.at(16, 680, 100);
        Race.frames(1);
        // At segment 16 a barrier holds the car at lateral 600 or less and freezes it; segment 5
        // has none, so 680 stays.
        assertTrue(p.lateral <= 600);
        assertTrue(p.frozen);
        p = Race.at(5, 680, 100);
        Race.frames(1);
        assertTrue(p.lateral >= 680);
        p = Race.at(52, -350, 100);
        Race.frames(1);
        // Lateral -350 on segment 52 counts as off the road (nonzero edgeSide), while the centre
        // of the same segment does not.
        assertTrue(p.edgeSide != 0);
        Race.at(52, 0, 100);
        Race.frames(1);
        assertEquals(0, p.edgeSide);
    }

    @Test
    public void offTheOpenEdgeTheCarFallsAndRespawnsWithFullHealth() throws Exception {
        Car p = Race.at(63, 880, 100);
        // Heading 60 at lateral 880 on segment 63 carries the car off the open right edge within 3
        // frames, setting fallSide 1 and health 0.
        Game.heading = 60;
        Race.frames(3);
        assertTrue(p.crashed);
        assertEquals(1, Game.fallSide);
        assertEquals(0, Game.health);
        int at = p.trackPos;
        // The four segments from the fall point get the value 5 << 13 in their second slot, and
        // the respawn is then expected on the first segment after them, at + 4.
        for (int s = at; s < at + 4; s++) Game.segmentObjects[s * 2 + 1] = 5 << 13;
        for (int i = 0; i < 600 && p.crashed; i++) Race.frames(1);
        assertFalse(p.crashed);
        assertEquals(at + 4, p.trackPos);
        assertEquals(p.maxCp, Game.health);
        assertEquals(0, Game.fallSide);
        assertEquals(0, p.lateral);
        assertEquals(0x00ff00, Game.healthColor);
    }

    @Test
    public void aHitWithNoHealthLeftWrecksTheCar() throws Exception {
        Car p = Race.at(37, -120, 100);
        // With health 1 the graze that costs nothing at full health is enough to wreck the car.
        Game.health = 1;
        Race.frames(12);
        assertTrue(p.crashed);
        assertEquals(1, Game.wreckCount);
        assertNotNull(Car.lapHistory);
        for (int i = 0; i < 600 && p.crashed; i++) Race.frames(1);
        assertEquals(p.maxCp, Game.health);
    }

    @Test
    public void theVergeLowersTheTopSpeed() throws Exception {
        Car p = Race.at(5, 0, 100);
        Race.frames(1);
        // Target speed is read after one frame at the centre of segment 5, then compared with the
        // same segment at lateral 760, on the verge.
        int road = p.targetSpeed;
        p = Race.at(5, 760, 100);
        Race.frames(1);
        assertTrue(p.targetSpeed < road);
    }
}
