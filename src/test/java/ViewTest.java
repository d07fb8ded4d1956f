/*
 * Checks the projection after one frame: each car's scale and screen position, their order by
 * distance, and that car pixels were drawn into the screen image. A second test reads the view
 * arrays to see that the road ahead of segment 13 bends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewTest {
    @Test
    public void everyCarIsProjectedThroughTheViewAndDrawn() throws Exception {
        Race.fresh();
        Race.frames(1);
        Car p = Game.player;
        // The player, nearest the camera, is drawn at about full scale 4096 and about x = 88, in
        // the lower quarter of the screen.
        assertEquals(4096, p.scale, 40);
        assertEquals(88, p.screenX, 2);
        assertTrue(p.screenY > Game.HEIGHT * 3 / 4);
        Car rival = Game.rival;
        assertTrue(rival.scale < Game.startCar.scale);
        assertTrue(Game.startCar.scale < p.scale);
        assertTrue(rival.screenY < p.screenY);
        // The car's colour is read 5 pixels above the player's screen point and 1 pixel below the
        // rival's.
        assertEquals(0x2233cc, Race.pixel(Game.screen, p.screenX, p.screenY - 5));
        assertEquals(0x2233cc, Race.pixel(Game.screen, rival.screenX, rival.screenY + 1));
    }

    @Test
    public void theRoadBendsWithTheCurveAhead() throws Exception {
        Race.alone();
        Race.at(13, 0, 0);
        Race.frames(1);
        // The view starts one segment behind the player, at 12, and the curve ten segments in is 7
        // * 48 = 336, bending the road base past -1000.
        assertEquals(12, Game.viewSegments[0]);
        assertEquals(7 * 48, Game.viewCurve[10]);
        assertTrue(Game.xBase[10] < -1000);
    }
}
