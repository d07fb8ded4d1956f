/*
 * The race canvas. It loads the sprite sheet and the race data, holds the race state that Car
 * reads and writes, and runs the frame loop: the countdown, the cars' steps in order, the camera
 * and its view tables, then the road, the cars and the HUD drawn into an off-screen image.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All race state sits in static fields so Car and the helpers reach it without a reference; the
 * instance is needed only as the Canvas that gets keys and paints, and as the Runnable that the
 * frame thread runs.
 */
final class Game extends Canvas implements Runnable {
    /**
     * Size of the off-screen image; strip centres the road on x 88, half of WIDTH.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 208;
    /**
     * The camera stands 670 units behind the player, where a car is drawn at full size, and
     * CAMERA_HEIGHT above the road, so the player's car stands near the bottom of the screen.
     */
    static final int CAMERA_BACK = 670;
    /**
     * yBase starts at -CAMERA_HEIGHT, so road points lie below the eye and project under horizonY.
     */
    static final int CAMERA_HEIGHT = 700;
    /**
     * Number of segments drawn ahead. The view tables hold SLICES + 1 entries because updateView
     * fills index SLICES too, while render and drawRoad use only 0 to SLICES - 1.
     */
    static final int SLICES = 40;
    /**
     * Screen row of the vanishing point; strip subtracts each projected height from it, so points
     * below the camera land lower on screen.
     */
    static final int horizonY = 80;
    static final int focalLength = 100;
    static final int markerY = 204;
    /**
     * Ground colour of each surface tone.
     */
    static final int[] TONES = {0x606068, 0x8c8070, 0x8a5a30, 0x5a4020, 0xd8c078, 0xe8e8f0, 0x3c8c3c};
    /**
     * Indexed by eventKind; kind 0 shows nothing, and drawHud appends the value and "%" for kind 1
     * only.
     */
    static final String[] EVENTS = {"", "DAMAGE ", "DRIFT", "HIT"};

    /**
     * Length of the current frame in 1/4096 s, set by tick before anything else runs.
     */
    static int frameTime;
    static int frameCounter;
    static Graphics graphics;
    /**
     * setKey fills slots 1 to 14; it never writes slot 0.
     */
    static int[] keys = new int[15];
    static int[] settings = new int[2];
    static Sprite[] sheets;
    static Sprite[] fonts;
    static int damageSheet;
    /**
     * Sized by load to fit the largest sheet cell drawn at twice its size with two extra rows and
     * columns.
     */
    static short[] lineBuf;

    /**
     * Number of segments after load expands each section's repeat count; each segment is 1024
     * units long along the track, and every per-segment array below is indexed by segment.
     */
    static int segmentCount;
    static int[] segmentCurve;
    static int[] segmentSlope;
    /**
     * Two packed entries per segment, one for each lane, read by drawRoad as s * 2 + lane.
     */
    static int[] segmentObjects;
    static int[] segmentFlags;
    static int[] segmentBarriers;
    static int[] segmentEdges;
    static int[] segmentNarrowing;
    static int[] surfaceWidth;
    static byte[] roadSurface;
    static byte[] vergeSurface;
    static int[] objectOffsets;
    static int[] objectTypes;
    static int[] objectWidths;
    static int[] objectSlowdown;
    static int[][] objectInfo;
    static int[][] objectFlashes;
    static short[][] obstacleSpans;
    /**
     * Four ints per edge style; drawRoad takes entry 3 as the TONES index of the shoulder.
     */
    static int[] edgeTable;
    static int[][] surfaceStyles;
    static int roadHalfWidth;
    static int shoulderWidth;
    static int laneWidth;
    static boolean openEdges;
    /**
     * Slots beyond checkpointsPerLap hold -1, which matches no segment index in drawRoad.
     */
    static int[] checkpoints = new int[10];
    static int checkpointsPerLap;
    static int[] checkpointPoints;
    static int lapCount;
    static int[] lapScores;

    static int raceMode;
    static int opponentCount;
    static int opponentTopSpeed;
    static int opponentLowSpeed;
    static int speedSpread;
    static int curveSlowdown;
    static int placeBias;
    static int spawnAhead;
    static int spawnBehind;
    static int eventIndex;
    static int startPlace;
    static int[] gridCars;
    static int[] carSprites;
    static int[] carIcons;
    static int baseTurnRate;
    static int baseSkidLimit;
    static boolean gearLimiter;

    static Car player;
    static Car rival;
    static Car startCar;
    /**
     * The three cars, and those projected this frame ordered farthest first.
     */
    static Car[] cars;
    /**
     * Filled by render each frame with an insertion sort on scale; its three slots match the three
     * cars.
     */
    static Car[] shown;
    static int health;
    static int healthColor;
    static int healthBlink;
    static int damageTaken;
    static int totalDamage;
    static int wreckCount;
    static int objectHits;
    static int offRoadTime;
    /**
     * Ring of the last eight jump distances; onJump moves to the oldest slot and zeroes it, and
     * the results report the largest.
     */
    static int[] airDistance = new int[8];
    static int airSlot;
    static int score;
    static int bonusPoints;
    static int curveBonus;
    static int curveTimer;
    static int[][] checkpointMarks;
    static int checkpointFlash;
    static int playerPlace;
    static int lastPlace;
    static boolean boostActive;
    static int boostMeter;
    static int gearFlash;
    static int landingDust;
    static int launchBoost;
    static int skidRecovery;
    static int steerHold;
    static int steerHoldTime;
    static int skidLimit;
    static int turnRate;
    static int heading;
    static int smoothHeading;
    static int drawHeading;
    static int curveSum;
    static int slopeSum;
    static int fallSide;
    static int cameraLateral;
    static int cameraTilt;
    static int slowTimer;
    static boolean raceOver;
    static int screenState;
    static int countdownStep;
    /**
     * Bits of the HUD parts to redraw; -1 sets every bit so the first drawHud paints all of them.
     */
    static int dirtyFlags;

    /**
     * Slice i of the view is segment viewSegments[i]; the base arrays hold its start in camera
     * space and the scale arrays 4 times its change across the segment.
     */
    static int[] viewSegments = new int[SLICES + 1];
    static int[] viewCurve = new int[SLICES + 1];
    static int[] xBase = new int[SLICES + 1];
    static int[] yBase = new int[SLICES + 1];
    static int[] depthBase = new int[SLICES + 1];
    static int[] xScale = new int[SLICES + 1];
    static int[] yScale = new int[SLICES + 1];
    static int[] depthScale = new int[SLICES + 1];

    static MIDlet midlet;
    static boolean running;
    static Image screen;
    static Image hud;
    static byte[] data;
    /**
     * Read cursor of next() into data; data is set to null at the end of load, so next() works
     * only during loading.
     */
    static int pos;
    /**
     * Countdown time in 1/4096 s; tick ends the countdown at 12288, three seconds.
     */
    static int countdownTime;
    static int shakeTime;
    static int shakeDx;
    static int shakeDy;
    static int shakeAmount;
    static int eventKind;
    static int eventValue;
    static int eventTime;
    /**
     * Debris queued by addDebris as colour and count pairs, drawn by finishSmoke.
     */
    static int[] debris = new int[32];
    /**
     * Counts ints, two per queued entry, so at most 16 entries fit.
     */
    static int debrisCount;
    static String results;

    /**
     * Load runs here, so any parse or resource error reaches the caller that constructs the
     * canvas.
     */
    Game(MIDlet owner) throws Exception {
        midlet = owner;
        setFullScreenMode(true);
        load();
    }

    /**
     * Reads the whole resource in 1024-byte chunks until read returns -1 at the end of the stream.
     */
    static byte[] read(String name) throws Exception {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Next integer of the race data, decimal or 0x hex; '#' starts a comment to the line's end.
     */
    static int next() {
        // Skips bytes up to 32 (spaces, tabs, newlines); a '#' skips to byte 10, and the outer
        // loop then steps over that newline.
        while (data[pos] <= 32 || data[pos] == '#')
            if (data[pos++] == '#') while (data[pos] != 10) pos++;
        // A token runs until the next byte of 32 or less or the end of data; "0x1F" parses as 31
        // and "-1" as -1.
        int start = pos;
        while (pos < data.length && data[pos] > 32) pos++;
        String token = new String(data, start, pos - start);
        return token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
    }

    static int[] next(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = next();
        return values;
    }

    /**
     * Turns km/h into metres per second with 12 fractional bits; the division truncates first, so
     * 100 km/h becomes 27 << 12 = 110592, which displaySpeed shows as 97.
     */
    static int kmh(int speed) {
        return speed * 10 / 36 << 12;
    }

    /**
     * Loads the sheet and the race, creates the three cars and puts them on the grid, ready for
     * the countdown.
     */
    static void load() throws Exception {
        Sprite sheet = new Sprite();
        sheet.load(read("/sheet.bin"), 0, 0, -1);
        int cell = 0;
        int scaled = 0;
        // Finds the largest cell area for the shared pixel buffer and the largest doubled cell for
        // lineBuf; a 16 by 8 cell needs 128 and 18 * 34 = 612.
        for (int c = 0; c < sheet.cellCount; c++) {
            int w = sheet.getCellWidth(c);
            int h = sheet.getCellHeight(c);
            cell = Math.max(cell, w * h);
            scaled = Math.max(scaled, (2 * h + 2) * (2 * w + 2));
        }
        // The buffers must exist before cacheImage below; the sheet is released only after every
        // palette and the default palette are cached.
        Sprite.pixelBuffer = new short[cell];
        lineBuf = new short[scaled];
        for (int p = 0; p < sheet.paletteCount; p++) sheet.cacheImage(p, 0, -1, -1);
        sheet.cachePalette(0, -1);
        sheet.release();
        sheets = new Sprite[] {sheet};
        // One sheet serves as both fonts and every Car sprite role.
        fonts = new Sprite[] {sheet, sheet};
        Car.plateSprite = Car.shadowSprite = Car.dustSpriteA = Car.dustSpriteB = sheet;
        Car.sparkSprite = Car.skidSprite = sheet;

        // The race data is read strictly in order with no keys, so every block below must match
        // the file's layout item for item.
        data = read("/race.txt");
        pos = 0;
        roadHalfWidth = next();
        shoulderWidth = next();
        laneWidth = next();
        openEdges = next() != 0;
        // A section count, then 12 values per section; value 0 is how many segments repeat the
        // section's other 11 values.
        int[][] sections = new int[next()][];
        segmentCount = 0;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = next(12);
            segmentCount += sections[i][0];
        }
        segmentCurve = new int[segmentCount];
        segmentSlope = new int[segmentCount];
        roadSurface = new byte[segmentCount];
        vergeSurface = new byte[segmentCount];
        surfaceWidth = new int[segmentCount];
        segmentFlags = new int[segmentCount];
        segmentBarriers = new int[segmentCount];
        segmentEdges = new int[segmentCount];
        segmentNarrowing = new int[segmentCount];
        segmentObjects = new int[segmentCount * 2];
        for (int i = 0, s = 0; i < sections.length; i++) {
            int[] t = sections[i];
            for (int k = 0; k < t[0]; k++, s++) {
                segmentCurve[s] = t[1];
                segmentSlope[s] = t[2];
                roadSurface[s] = (byte) t[3];
                vergeSurface[s] = (byte) t[4];
                surfaceWidth[s] = t[5];
                segmentFlags[s] = t[6];
                segmentBarriers[s] = t[7];
                segmentEdges[s] = t[8];
                segmentNarrowing[s] = t[9];
                segmentObjects[s * 2] = t[10];
                segmentObjects[s * 2 + 1] = t[11];
            }
        }
        // Object placements as lateral offset and type pairs, indexed by the id packed into
        // segmentObjects.
        int count = next();
        objectOffsets = new int[count];
        objectTypes = new int[count];
        for (int i = 0; i < count; i++) {
            objectOffsets[i] = next();
            objectTypes[i] = next();
        }
        count = next();
        objectWidths = new int[count];
        objectSlowdown = new int[count];
        objectInfo = new int[count][];
        objectFlashes = new int[count][];
        // Per object type: width, slowdown, one info value and a flash pair; the pair is kept only
        // when its first value is 0 or more, otherwise the entry stays null, and drawRoad colours
        // by that null.
        for (int i = 0; i < count; i++) {
            objectWidths[i] = next();
            objectSlowdown[i] = next();
            objectInfo[i] = next(1);
            int[] flash = next(2);
            if (flash[0] >= 0) objectFlashes[i] = flash;
        }
        // Each obstacle span list is a length and that many values, read by drawRoad as left and
        // right pairs.
        obstacleSpans = new short[next()][];
        for (int i = 0; i < obstacleSpans.length; i++) {
            obstacleSpans[i] = new short[next()];
            for (int k = 0; k < obstacleSpans[i].length; k++) obstacleSpans[i][k] = (short) next();
        }
        // An edge style count, then four values per style.
        edgeTable = next(next() * 4);
        surfaceStyles = new int[next()][];
        for (int i = 0; i < surfaceStyles.length; i++) surfaceStyles[i] = next(5);
        checkpointsPerLap = next();
        // Reads only checkpointsPerLap values and fills the rest of the ten slots with -1.
        for (int i = 0; i < 10; i++) checkpoints[i] = i < checkpointsPerLap ? next() : -1;
        lapCount = next();
        // lapCount + 1 lap scores, then one point value per checkpoint of every lap.
        lapScores = next(lapCount + 1);
        checkpointPoints = next(lapCount * checkpointsPerLap);
        // Ten rows per lap, indexed lap * 10 + checkpoint as drawHud reads them; column 1 is the
        // colour of a passed mark.
        checkpointMarks = new int[lapCount * 10][2];

        raceMode = next();
        opponentCount = next();
        opponentTopSpeed = next();
        opponentLowSpeed = next();
        speedSpread = next();
        curveSlowdown = next();
        placeBias = next();
        spawnAhead = next();
        spawnBehind = next();
        eventIndex = next();
        startPlace = next();
        gridCars = new int[opponentCount];
        carSprites = new int[opponentCount];
        Car.lapHistory = new int[opponentCount][2];
        for (int i = 0; i < opponentCount; i++) {
            gridCars[i] = next();
            carSprites[i] = next();
            Car.lapHistory[i][1] = next();
        }
        // A count, then that many icon values.
        carIcons = next(next());
        baseTurnRate = next();
        baseSkidLimit = next();
        gearLimiter = next() != 0;

        player = new Car(0);
        rival = new Car(1);
        startCar = new Car(2);
        cars = new Car[] {player, rival, startCar};
        shown = new Car[3];
        // One block per car in the order player, rival, startCar: 14 sizes, a gear count and that
        // many gear speeds in km/h, top speed in km/h, then maxCp, brake and accel power.
        for (int i = 0; i < cars.length; i++) {
            Car car = cars[i];
            car.sizes = new short[14];
            for (int k = 0; k < 14; k++) car.sizes[k] = (short) next();
            car.gearSpeeds = next(next());
            for (int k = 0; k < car.gearSpeeds.length; k++) car.gearSpeeds[k] = kmh(car.gearSpeeds[k]);
            car.maxSpeed = kmh(next());
            car.maxCp = next();
            car.brakePower = next();
            car.accelPower = next();
        }
        // Nine point tables; finishSmoke reads table steerIndex + 4 as triples whose first two
        // bytes are x and y offsets.
        Car.spriteData = new byte[9][];
        for (int i = 0; i < 9; i++) {
            Car.spriteData[i] = new byte[next()];
            for (int k = 0; k < Car.spriteData[i].length; k++) Car.spriteData[i][k] = (byte) next();
        }
        // Maps byte codes first to first + count - 1 to glyph frames; 256 entries cover any byte.
        sheet.glyphFrames = new byte[256];
        int first = next();
        count = next();
        for (int i = 0; i < count; i++) sheet.glyphFrames[first + i] = (byte) next();
        sheet.fontMetrics = new short[4];
        for (int i = 0; i < 4; i++) sheet.fontMetrics[i] = (short) next();
        data = null;

        Car.clearEffect();
        // The player starts on the last segment and startCar on segment 1, before the grid is laid
        // out.
        player.placeOnTrack(0, segmentCount - 1, 0, 0);
        startCar.placeOnTrack(1, 0, 0, 0);
        startCar.dragMode = 2;
        Car.placeAtStart();
        health = player.maxCp;
        healthColor = 0x00ff00;
        // Screen state 40 makes tick run the countdown instead of the cars.
        screenState = 40;
        dirtyFlags = -1;
        screen = Image.createImage(WIDTH, HEIGHT);
        // The HUD strip is 20 rows tall, matching the areas drawHud clears.
        hud = Image.createImage(WIDTH, 20);
    }

    public void run() {
        // Starting 33 ms back gives the first tick a normal frame of 33 * 4096 / 1000 = 135 units.
        long last = System.currentTimeMillis() - 33;
        while (running) {
            long now = System.currentTimeMillis();
            try {
                // Milliseconds become 1/4096 s: a 40 ms gap gives 163. An exception from tick is
                // printed and the loop goes on with the next frame.
                tick((int) ((now - last) * 4096 / 1000));
            } catch (Exception e) {
                e.printStackTrace();
            }
            last = now;
            repaint();
            // Waits for paint to finish, so the frame is shown before the next tick draws into the
            // same image.
            serviceRepaints();
            try {
                // Aims for about 33 ms per frame, but always sleeps at least 5 ms.
                Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        player.releaseData();
        rival.releaseData();
        startCar.releaseData();
    }

    /**
     * One frame of time 1/4096 s units: the countdown or the cars' steps, then the view and the
     * picture.
     */
    static void tick(int time) throws Exception {
        frameTime = time;
        if (screenState == 40) {
            countdownTime += time;
            // Whole seconds elapsed, 0 to 2 while the countdown runs; frameCounter does not
            // advance before the start.
            countdownStep = countdownTime >> 12;
            if (countdownTime >= 12288) {
                rival.checkRaceStart();
                screenState = 0;
            }
        } else {
            frameCounter++;
            // The player moves, meets track objects, then has its crash state handled; the rival
            // follows the same order plus a collision check, and only while active.
            player.update(time);
            player.applyTrackObjects();
            player.updateWhileCrashed(time);
            if (rival.active) {
                rival.updateMovement(time);
                rival.applyTrackObjects();
                rival.checkCollision();
                rival.updateWhileCrashed(time);
                // The place depends only on the rival's grid slot and which side of the player it
                // is, so playerPlace is kept only while the rival is active.
                playerPlace = rival.distanceTo(player) > 0 ? rival.gridSlot + 1 : rival.gridSlot;
            }
            // The race ends when the player's lap section exceeds lapCount, e.g. section 4 of a
            // 3-lap race.
            if (player.trackSection > lapCount) raceOver = true;
            // Built once, after Car.clock passes 8192; offRoadTime is shown in whole seconds, and
            // the longest jump scaled by 10/1024, so 2048 shows as 20.
            if (raceOver && Car.clock > 8192 && results == null) {
                int jump = 0;
                for (int i = 0; i < airDistance.length; i++) jump = Math.max(jump, airDistance[i]);
                results = "PLACE " + (playerPlace + 1) + "\nSCORE " + score + "\nBONUS " + bonusPoints
                        + "\nDRIFT " + curveBonus + "\nHITS " + objectHits + "\nWRECKS " + wreckCount
                        + "\nDAMAGE " + totalDamage + "\nOFF ROAD " + offRoadTime / 4096
                        + "\nJUMP " + jump * 10 / 1024;
            }
        }
        // Both timers may go below zero; every reader tests for greater than 0.
        if (shakeTime > 0) shakeTime -= time;
        if (eventTime > 0) eventTime -= time;
        updateView();
        render(screen.getGraphics());
    }

    /**
     * Puts the camera CAMERA_BACK behind the player and builds the view tables from its segment:
     * each segment turns the road by its curve and lifts it by its slope against the camera's.
     */
    static void updateView() {
        // The camera closes an eighth of its gap to the player each frame: from 0 toward 80 it
        // goes to 10, then 18.
        cameraLateral += (player.lateral - cameraLateral) >> 3;
        int seg = player.trackPos;
        // Offsets run 0 to 1023 inside a segment, so a negative result steps back one segment,
        // wrapping to the last: offset 200 gives 554 in the segment before. Only one step is
        // taken, which holds because CAMERA_BACK is below 1024.
        int off = player.offset - CAMERA_BACK;
        if (off < 0) {
            off += 1024;
            if (--seg < 0) seg = segmentCount - 1;
        }
        // Slopes are measured against the camera's own segment, so that segment gives dy 0 and
        // looks level.
        int pitch = segmentSlope[seg];
        int a = 0;
        int x = -cameraLateral;
        int y = -CAMERA_HEIGHT;
        int z = 0;
        for (int i = 0; i <= SLICES; i++) {
            int s = (seg + i) % segmentCount;
            // Angles are in 2048ths of a turn and the table's 4096 shifted right by 2 gives 1024,
            // one segment length: on a straight level segment dx and dy are 0 and dz is 1024.
            int dx = -(MathUtils.sinTable[512 - a & 2047] >> 2);
            int dy = MathUtils.sinTable[512 - segmentSlope[s] + pitch & 2047] >> 2;
            int dz = MathUtils.sinTable[a & 2047] >> 2;
            // The first slice starts off units behind the camera (z0 = -554 for off 554), and
            // strip clips that part at the near plane.
            if (i == 0) {
                y -= off * dy >> 10;
                z -= off * dz >> 10;
            }
            viewSegments[i] = s;
            viewCurve[i] = a;
            xBase[i] = x;
            yBase[i] = y;
            depthBase[i] = z;
            // The fourfold scale lets strip compute offset * scale >> 12, the part of the slice's
            // change reached at that offset: offset 512 of dz 1024 gives 512.
            xScale[i] = dx << 2;
            yScale[i] = dy << 2;
            depthScale[i] = dz << 2;
            x += dx;
            y += dy;
            z += dz;
            // A segment's curve is added after it is stored, so it bends only the slices after it.
            a += segmentCurve[s];
        }
    }

    static void render(Graphics g) throws Exception {
        graphics = g;
        // The gear is redrawn every frame while it flashes, and the marks while checkpointFlash
        // counts down.
        if (gearFlash > 0) dirtyFlags |= 32;
        if (checkpointFlash > 0) {
            checkpointFlash--;
            dirtyFlags |= 0x80;
        }
        drawRoad(g);
        // Skid marks go over the road and under the cars.
        player.drawSkid();
        int n = 0;
        for (int k = 0; k < 3; k++) {
            Car car = cars[k];
            // A car's slice index relative to the first slice, wrapped round the lap; cars at
            // SLICES or beyond, or that do not project, are not drawn.
            int i = car.trackPos - viewSegments[0];
            if (i < 0) i += segmentCount;
            if ((car == rival && !car.active) || i >= SLICES || !car.projectToScreen(i)) continue;
            int j = n++;
            // Insertion sort by increasing scale, so the farthest car is drawn first and nearer
            // ones cover it; equal scales keep the cars array order.
            for (; j > 0 && shown[j - 1].scale > car.scale; j--) shown[j] = shown[j - 1];
            shown[j] = car;
        }
        for (int k = 0; k < n; k++) shown[k].draw();
        drawHud(g);
    }

    /**
     * Draws a piece of slice i between two lateral positions and two offsets along it, cut at the
     * camera's near plane.
     */
    static void strip(Graphics g, int i, int left, int right, int near, int far, int colour) {
        // Depth 16 is the near plane: a piece whose far end is not beyond it is skipped, and one
        // that crosses it has near moved just past it, e.g. depthBase -554 and depthScale 4096
        // give near 571 and z0 17.
        if (depthBase[i] + (far * depthScale[i] >> 12) <= 16) return;
        if (depthBase[i] + (near * depthScale[i] >> 12) <= 16)
            near = ((16 - depthBase[i]) << 12) / depthScale[i] + 1;
        int z0 = depthBase[i] + (near * depthScale[i] >> 12);
        int z1 = depthBase[i] + (far * depthScale[i] >> 12);
        int x0 = xBase[i] + (near * xScale[i] >> 12);
        int x1 = xBase[i] + (far * xScale[i] >> 12);
        // Perspective divide: a point 700 below the eye at depth 1024 lands at row 80 + 68 = 148.
        int y0 = horizonY - (yBase[i] + (near * yScale[i] >> 12)) * focalLength / z0;
        int y1 = horizonY - (yBase[i] + (far * yScale[i] >> 12)) * focalLength / z1;
        int l0 = 88 + (x0 + left) * focalLength / z0;
        int r0 = 88 + (x0 + right) * focalLength / z0;
        int l1 = 88 + (x1 + left) * focalLength / z1;
        int r1 = 88 + (x1 + right) * focalLength / z1;
        g.setColor(colour);
        // The trapezoid is filled as two triangles.
        g.fillTriangle(l0, y0, r0, y0, r1, y1);
        g.fillTriangle(l0, y0, r1, y1, l1, y1);
    }

    /**
     * Sky, hills that scroll with the curves and slopes passed, then the road from the farthest
     * slice to the nearest: verges, open edges, surface, closed lanes, barriers, lines and the
     * track objects.
     */
    static void drawRoad(Graphics g) {
        g.setColor(0x70a0e0);
        g.fillRect(0, -8, WIDTH, horizonY + 8);
        g.setColor(TONES[6]);
        g.fillRect(0, horizonY, WIDTH, HEIGHT - horizonY + 8);
        g.setColor(0x507090);
        for (int k = 0; k < 4; k++) {
            // Four hills 80 wide, 70 apart on a band that repeats every 280 pixels, shifted by a
            // quarter of the turning done; the double modulo keeps the position positive when the
            // sum is negative. Java's remainder keeps the sign, so the height change runs -7 to 7.
            int hx = ((k * 70 - (curveSum + drawHeading) / 4) % 280 + 280) % 280 - 60;
            g.fillTriangle(hx, horizonY, hx + 40, horizonY - 24 - (slopeSum / 64) % 8, hx + 80, horizonY);
        }
        int edge = roadHalfWidth + shoulderWidth;
        // Painter's order: nearer slices are drawn over farther ones.
        for (int i = SLICES - 1; i >= 0; i--) {
            int s = viewSegments[i];
            strip(g, i, -8 * edge, 8 * edge, 0, 1024, TONES[vergeSurface[s]]);
            // Flag bit 1 blacks out the verge outside the left shoulder, bit 2 the right.
            if ((segmentFlags[s] & 1) != 0) strip(g, i, -8 * edge, -edge, 0, 1024, 0);
            if ((segmentFlags[s] & 2) != 0) strip(g, i, edge, 8 * edge, 0, 1024, 0);
            strip(g, i, -edge, edge, 0, 1024, TONES[edgeTable[segmentEdges[s] * 4 + 3]]);
            // Odd segments are lightened by 0x10 in each channel, giving stripes along the road.
            int road = TONES[roadSurface[s]] + ((s & 1) != 0 ? 0x101010 : 0);
            strip(g, i, -roadHalfWidth, roadHalfWidth, 0, 1024, road);
            // The low nibble closes lanes from the left edge and the next nibble from the right,
            // each laneWidth wide: 0x21 closes one lane on the left and two on the right.
            int closedLeft = (segmentNarrowing[s] & 15) * laneWidth;
            int closedRight = (segmentNarrowing[s] >> 4 & 15) * laneWidth;
            if (closedLeft > 0) strip(g, i, -roadHalfWidth, closedLeft - roadHalfWidth, 0, 1024, 0xff8000);
            if (closedRight > 0) strip(g, i, roadHalfWidth - closedRight, roadHalfWidth, 0, 1024, 0xff8000);
            // Bits 0 and 1 place a 40-wide barrier on the left or right, set back from the road
            // edge by bits 2 to 4 times 100.
            int wall = (segmentBarriers[s] >> 2 & 7) * 100;
            if ((segmentBarriers[s] & 1) != 0) strip(g, i, -roadHalfWidth - wall - 40, -roadHalfWidth - wall, 0, 1024, 0xe0e0e0);
            if ((segmentBarriers[s] & 2) != 0) strip(g, i, roadHalfWidth + wall, roadHalfWidth + wall + 40, 0, 1024, 0xe0e0e0);
            // Segment 0 has the start line across its first 96 units; each checkpoint segment has
            // a blue band across its last 96.
            if (s == 0) strip(g, i, -roadHalfWidth, roadHalfWidth, 0, 96, 0xffffff);
            for (int c = 0; c < checkpointsPerLap; c++)
                if (checkpoints[c] == s) strip(g, i, -roadHalfWidth, roadHalfWidth, 928, 1024, 0x2040ff);
            for (int lane = 0; lane < 2; lane++) {
                int val = segmentObjects[s * 2 + lane];
                // Bits 13 to 15 select the drawn type: 4 a yellow band over the half in bits 8 to
                // 11 (1 left, 2 right, else both), 3 an obstacle span list in the low byte
                // mirrored by bit 11, 1 an object id in the low 9 bits.
                int type = val >> 13 & 7;
                if (type == 4) {
                    int side = val >> 8 & 15;
                    strip(g, i, side == 2 ? 0 : -roadHalfWidth, side == 1 ? 0 : roadHalfWidth, 256, 768, 0xffe000);
                } else if (type == 3) {
                    short[] span = obstacleSpans[val & 0xff];
                    for (int k = 0; k < span.length; k += 2) {
                        if ((val & 0x800) != 0) strip(g, i, -span[k + 1], -span[k], 384, 640, 0xc00000);
                        else strip(g, i, span[k], span[k + 1], 384, 640, 0xc00000);
                    }
                } else if (type == 1) {
                    int id = val & 0x1ff;
                    int half = objectWidths[objectTypes[id]] >> 1;
                    // Type info 30 is drawn green, types with a flash brown, others dark grey.
                    int colour = objectInfo[objectTypes[id]][0] == 30 ? 0x00e000 : objectFlashes[objectTypes[id]] != null ? 0x905020 : 0x303030;
                    if (half > 0) strip(g, i, objectOffsets[id] - half, objectOffsets[id] + half, 384, 640, colour);
                }
            }
        }
    }

    /**
     * The HUD strip keeps its parts and redraws those whose dirtyFlags bit is set: lap 1, health
     * 8, speed 16, gear 32, checkpoint marks 0x80. Place, boost meter, event and results are
     * drawn over the view every frame.
     */
    static void drawHud(Graphics g) {
        // drawNumber draws into the static graphics, so it is pointed at the HUD here and back at
        // the frame before the overlay.
        Graphics h = graphics = hud.getGraphics();
        h.setColor(0x202020);
        if ((dirtyFlags & 1) != 0) {
            h.fillRect(0, 0, 24, 20);
            // The lap is clamped to 1 to lapCount, so section 0 before the first crossing and any
            // section after the finish still show a valid lap.
            drawNumber(Math.max(1, Math.min(player.trackSection, lapCount)), -1, -1, 0, -1, 2, 2, 0, 0);
        }
        if ((dirtyFlags & 16) != 0) {
            h.fillRect(80, 0, 52, 20);
            drawNumber(displaySpeed(player.speed), -1, -1, 0, -1, 130, 2, 0, 8);
        }
        if ((dirtyFlags & 32) != 0) {
            h.fillRect(132, 0, 44, 20);
            // Flag 1 while gearFlash is positive draws the gear with the inverted palette.
            drawNumber(Car.gear, -1, -1, 0, -1, 160, 2, gearFlash > 0 ? 1 : 0, 1);
        }
        if ((dirtyFlags & 8) != 0) {
            h.fillRect(24, 0, 56, 10);
            // Below a fifth of full health, with healthBlink set, the bar is hidden whenever
            // frameCounter bit 2 is set, four frames at a time.
            boolean blinkOff = healthBlink != 0 && health < player.maxCp / 5 && (frameCounter & 4) != 0;
            h.setColor(blinkOff ? 0x202020 : healthColor);
            // The bar is 52 pixels at full health: 30 of 120 gives 13.
            h.fillRect(26, 3, 52 * health / player.maxCp, 5);
        }
        if ((dirtyFlags & 0x80) != 0) {
            h.setColor(0x202020);
            h.fillRect(24, 10, 56, 10);
            for (int i = 0; i < lapCount * checkpointsPerLap; i++) {
                // Mark i is checkpoint i % checkpointsPerLap of lap i / checkpointsPerLap; 0 means
                // not yet passed, and passed marks alternate with white while checkpointFlash bit
                // 1 is set.
                int mark = checkpointMarks[i / checkpointsPerLap * 10 + i % checkpointsPerLap][1];
                h.setColor(mark == 0 ? 0x505050 : (checkpointFlash & 2) != 0 ? 0xffffff : mark);
                h.fillRect(26 + i * 8, 12, 6, 6);
            }
        }
        dirtyFlags = 0;
        graphics = g;
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawNumber(playerPlace + 1, -1, -1, 0, -1, 4, 24, 0, 0);
        g.setColor(boostActive ? 0xff8000 : 0x4060ff);
        // A full meter of 6144 fills 48 pixels; 3072 fills 24.
        g.fillRect(4, HEIGHT - 8, 48 * boostMeter / 6144, 4);
        if (eventTime > 0)
            fonts[0].drawText(g, (EVENTS[eventKind] + (eventKind == 1 ? eventValue + "%" : "")).getBytes(), 88, 44, 1);
        if (results != null) {
            g.setColor(0x000000);
            g.fillRect(16, 40, WIDTH - 32, 130);
            fonts[0].drawWrappedText(g, results.getBytes(), 88, 105, 1 | 2, 1);
        }
    }

    /**
     * Shows the last frame, moved by the shake along its direction and by the wreck's tilt.
     */
    protected void paint(Graphics g) {
        // The offset flips between plus and minus shakeAmount on alternate frames and is applied
        // along the shake direction; the tilt moves the picture two pixels per unit.
        int d = shakeTime > 0 ? ((frameCounter & 1) * 2 - 1) * shakeAmount : 0;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(screen, d * shakeDx, d * shakeDy + cameraTilt * 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        setKey(code, 1);
        // Once the results are up, any key stops the frame loop and ends the MIDlet.
        if (results != null) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    protected void keyReleased(int code) {
        setKey(code, 0);
    }

    /**
     * Keypad digit d is slot d + 1; the game actions UP, DOWN, LEFT and RIGHT are slots 11 to 14.
     */
    void setKey(int code, int value) {
        // Digit 0 is slot 1 and digit 9 slot 10; both checks run, so one key may set a digit slot
        // and a direction slot.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) keys[code - KEY_NUM0 + 1] = value;
        switch (getGameAction(code)) {
            case UP: keys[11] = value; break;
            case DOWN: keys[12] = value; break;
            case LEFT: keys[13] = value; break;
            case RIGHT: keys[14] = value; break;
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawScaledSprite(int anim, int scale, int frame, int x, int y, int flags) {
        // Draws from the single sheet into whichever Graphics render or drawHud set last.
        sheets[0].drawLoopedFrame(graphics, anim, frame, scale, x, y, flags);
    }

    /**
     * Draws value's digits in font, aligned by anchor, over frame 0 of animation anim when anim
     * is 0 or more; flags 1 uses the inverted palette. The two -1 arguments of every call are not
     * used.
     */
    static void drawNumber(int value, int anim, int unused1, int font, int unused2, int x, int y,
                           int flags, int anchor) {
        if (anim >= 0) sheets[0].drawAnimFrame(graphics, anim, 0, x, y, 0);
        fonts[font].currentPalette = flags & 1;
        fonts[font].drawText(graphics, Integer.toString(value).getBytes(), x, y, anchor);
        fonts[font].currentPalette = 0;
    }

    static int displaySpeed(int speed) {
        // Inverse of kmh: 110592 gives 398131 >> 12 = 97.
        return speed * 36 / 10 >> 12;
    }

    static void shake(int duration, int dx, int dy, int amount) {
        shakeTime = duration;
        shakeDx = dx;
        shakeDy = dy;
        shakeAmount = amount;
    }

    /**
     * 1 health warning (value is the percent left), 2 sharp-curve drift, 3 pickup hit; shown for
     * two seconds.
     */
    static void triggerEvent(int kind, int value) {
        eventKind = kind;
        eventValue = value;
        eventTime = 8192;
    }

    static void addDebris(int colour, int count) {
        // An entry that does not fit is dropped.
        if (debrisCount < debris.length) {
            debris[debrisCount++] = colour;
            debris[debrisCount++] = count;
        }
    }

    /**
     * Draws the queued debris as specks around the wheel points of the player's pose.
     */
    static void finishSmoke() {
        // A random triple is picked per speck, with x jitter of -4 to 4 and y lifted 0 to 5; the
        // queue is emptied after drawing.
        byte[] points = Car.spriteData[Car.steerIndex + 4];
        for (int d = 0; d < debrisCount; d += 2) {
            graphics.setColor(debris[d]);
            for (int k = 0; k < debris[d + 1]; k++) {
                int p = MathUtils.random(0, points.length / 3) * 3;
                graphics.fillRect(player.screenX + points[p] + MathUtils.random(-4, 5),
                        player.screenY + points[p + 1] - MathUtils.random(0, 6), 2, 2);
            }
        }
        debrisCount = 0;
    }

    static void onJump() {
        // Moves to the next slot, the oldest of the eight, and zeroes it for the new jump.
        airSlot = (airSlot + 1) % airDistance.length;
        airDistance[airSlot] = 0;
    }

    static void onRespawn() {
        skidRecovery = 0;
        steerHoldTime = 0;
        landingDust = 0;
        shakeTime = 0;
        debrisCount = 0;
    }

    static void prepareEffect() {
        (Car.effectSprite = sheets[0]).currentPalette = 0;
    }

    /**
     * Copies a w by h rectangle at x, y out of a row-major buffer whose rows are stride wide;
     * copyRegion writes such a tile back.
     */
    static short[] cropRegion(short[] src, int x, int y, int w, int h, int stride) {
        short[] tile = new short[w * h];
        for (int r = 0; r < h; r++) System.arraycopy(src, (y + r) * stride + x, tile, r * w, w);
        return tile;
    }

    static void copyRegion(short[] tile, short[] dst, int x, int y, int w, int h, int stride) {
        for (int r = 0; r < h; r++) System.arraycopy(tile, r * w, dst, (y + r) * stride + x, w);
    }

    /**
     * Copies the first w * h values, one packed tile.
     */
    static short[] copyTile(short[] decoded, int w, int h) {
        short[] tile = new short[w * h];
        System.arraycopy(decoded, 0, tile, 0, w * h);
        return tile;
    }
}
