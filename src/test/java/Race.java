import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: starts the phone once with the game's MIDlet, then gives each test a freshly
 * loaded race that the test drives frame by frame with a fixed frame time.
 */
final class Race {
    static final int FRAME = 136;
    static boolean launched;

    static void launch() throws Exception {
        if (launched) return;
        launched = true;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "RacingMIDlet"});
        for (int i = 0; i < 500 && Game.countdownTime == 0; i++) Thread.sleep(10);
    }

    /**
     * Ends the MIDlet's own loop, clears the race state of Game and Car and loads the race again.
     */
    static void fresh() throws Exception {
        launch();
        if (Game.running) {
            Game.running = false;
            for (int i = 0; i < 500 && Game.startCar.sizes != null; i++) Thread.sleep(10);
        }
        for (Class<?> c : new Class<?>[] {Game.class, Car.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                Object v = f.get(null);
                if (t == int.class) f.setInt(null, 0);
                else if (t == boolean.class) f.setBoolean(null, false);
                else if (v != null && t.getComponentType() != null && t.getComponentType().isPrimitive())
                    f.set(null, Array.newInstance(t.getComponentType(), Array.getLength(v)));
                else f.set(null, null);
            }
        }
        Game.load();
    }

    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) Game.tick(FRAME);
    }

    /**
     * A fresh race past its countdown, with the rival taken off the road.
     */
    static void alone() throws Exception {
        fresh();
        while (Game.screenState == 40) Game.tick(FRAME);
        Game.rival.active = false;
    }

    /**
     * Puts the player at the start of a segment of lap 1, at a lateral position and speed, heading
     * along the road.
     */
    static Car at(int segment, int lateral, int kmh) {
        Car p = Game.player;
        p.placeOnTrack(1, segment, 0, 0);
        p.lateral = p.prevLateral = lateral;
        p.speed = p.targetSpeed = Game.kmh(kmh);
        Game.heading = Game.smoothHeading = 0;
        return p;
    }
}
