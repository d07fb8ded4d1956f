/*
 * Checks how the player's car responds to keys by advancing whole frames of the race and reading
 * Game's static state. Each test begins from Race.alone(), and some reposition the player with
 * Race.at before pressing keys. Keys are pressed by writing Game.keys slots directly, using the
 * mapping of setKey: 14 is RIGHT, 12 DOWN, 11 UP, and 2 and 5 are keypad digits 1 and 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DrivingTest {
    @Before
    public void race() throws Exception {
        Race.alone();
    }

    @Test
    public void theCarDrivesOffByItselfUpThroughTheGears() throws Exception {
        Race.frames(120);
        Car p = Game.player;
        assertEquals(1, p.trackSection);
        assertTrue(Game.displaySpeed(p.speed) > 100);
        assertTrue(Car.gear >= 4);
    }

    @Test
    public void rightAndLeftSteerTheCar() throws Exception {
        Car p = Race.at(0, 0, 100);
        // RIGHT is held for five frames, then released for five.
        Game.keys[14] = 1;
        Race.frames(5);
        Game.keys[14] = 0;
        Race.frames(5);
        assertTrue(Game.heading > 0);
        assertTrue(p.lateral > 30);
        int right = p.lateral;
        Game.keys[5] = 1;
        Race.frames(10);
        Game.keys[5] = 0;
        Race.frames(10);
        assertTrue(Game.heading < 0);
        assertTrue(p.lateral < right);
    }

    @Test
    public void holdingATurnSkidsAndRecovers() throws Exception {
        Race.at(0, 0, 120);
        Game.keys[2] = 1;
        Race.frames(3);
        assertTrue(Math.abs(Game.steerHold) > Game.skidLimit);
        Game.keys[2] = 0;
        Game.keys[5] = 1;
        Race.frames(30);
        assertTrue(Game.steerHold < -Game.skidLimit);
        Game.keys[5] = 0;
        // Waits up to 30 more frames for skidRecovery to become nonzero after the key is let go.
        for (int i = 0; i < 30 && Game.skidRecovery == 0; i++) Race.frames(1);
        assertTrue(Game.skidRecovery < -15);
    }

    @Test
    public void theBrakeStopsTheCarAndReleasingItDrivesOn() throws Exception {
        Car p = Race.at(0, 0, 100);
        Game.keys[12] = 1;
        Race.frames(90);
        // Ninety frames of DOWN must bring the speed to exactly 0.
        assertEquals(0, p.speed);
        Game.keys[12] = 0;
        Race.frames(10);
        assertTrue(p.speed > 0);
        assertTrue(Game.launchBoost > 0);
    }

    @Test
    public void theMeterFillsAbove120AndBoostsTheCar() throws Exception {
        Race.at(0, 0, 100);
        Race.frames(1);
        // With no key held at this speed the meter stays empty, and UP alone does not start the
        // boost.
        assertEquals(0, Game.boostMeter);
        Game.keys[11] = 1;
        Race.frames(1);
        assertFalse(Game.boostActive);
        Car p = Race.at(0, 0, 150);
        Race.frames(1);
        assertEquals(30, Game.boostMeter);
        // Filling the meter to its full 6144 directly lets the next frame start the boost.
        Game.boostMeter = 6144;
        Race.frames(1);
        assertTrue(Game.boostActive);
        Race.frames(40);
        assertTrue(Game.displaySpeed(p.speed) > 180);
        assertTrue(Game.boostMeter < 6144);
    }
}
