/**
 * Simulates and draws one car on a looping, segmented track in 12-bit fixed point. Mode 0 drives
 * Game's heading, health, gears and boost; mode 1 is steered by a simple opponent controller; mode
 * 2 only draws an effect. Each frame, update (mode 0) or updateMovement (opponents) sets
 * targetSpeed and steer, then updatePhysics integrates speed, lateral drift, forward travel
 * through advanceOnTrack, jumps and edge state. applyTrackObjects and checkCollision resolve
 * contacts through setState, and updateWhileCrashed counts stuns down and respawns wrecks.
 * projectToScreen fills the screen fields that draw then uses, and static fields such as
 * steerIndex, the effect queue, puffs and gear are shared by every instance.
 */
final class Car {
    /**
     * Steering pose in the range -4..4, set by update from the gap between Game.heading and
     * Game.smoothHeading. It selects sizes[8 + steerIndex] and sizes[8 - steerIndex] as the left
     * and right half widths, spriteData[steerIndex + 4], and the drawn sprite groups. Being
     * static, all cars share it.
     */
    static int steerIndex = 0;
    static int prevSteerIndex = 0;
    /**
     * Set by checkCollision; while true, updatePhysics also applies steer to lateral for the mode
     * 0 car. update clears it once steer has decayed to between -2 and 2.
     */
    static boolean collided = false;
    
    /**
     * 0, 1 or 2; draw dispatches on it, and only mode 0 touches Game heading, health, checkpoints
     * and key input inside the physics.
     */
    int mode;
    boolean active;
    int gridSlot;
    /**
     * Per-car dimension table: [0] and [1] divide steering steps in updateMovement, [8 ±
     * steerIndex] are the half widths on each side for the current pose, and [13] is the car's
     * length along the track.
     */
    short[] sizes;
    /**
     * One byte array per steer pose (steerIndex + 4), read as x, y, flag triples by drawSmoke;
     * drawQueuedEffect reads bytes 3 and 6, the x values of the second and third triples.
     */
    static byte[][] spriteData;
    /**
     * Track position is lap-like section, segment index 0..segmentCount-1, and offset 0..1023
     * within the segment once advanceOnTrack has normalised it.
     */
    int trackSection;
    int trackPos;
    int offset;
    /**
     * Snapshot of position and lateral taken at the start of each updatePhysics call, so
     * checkCollision and applyTrackObjects can test the whole move of the last frame.
     */
    int prevSection;
    int prevPos;
    int prevOffset;
    /**
     * Forward speed in fixed point; updatePhysics turns it into travel as drift = ((speed *
     * frames) >> 12) / 40 track units per call.
     */
    int speed;
    int targetSpeed;
    int accel;
    /**
     * Height above the road; 0 means grounded, and any other value switches updatePhysics to the
     * airborne branch and lifts the sprite in projectToScreen.
     */
    int airTime;
    int peakAir;
    int brakePower;
    int steer;
    int lateral;
    int prevLateral;
    /**
     * 1 lets computeMaxSpeed return maxSpeed; 0 makes it return 0, so the car brakes toward a
     * standstill.
     */
    int state;
    static int dustLeft;
    static int dustRight;
    static int dustTimerA;
    static int dustTimerB;
    /**
     * Distance covered in the last physics step; checkCollision compares the two cars' drift to
     * weight head-on against side contact.
     */
    int drift;
    int vertForce;
    int lastTilt;
    int dragMode;
    int accelPower;
    int screenX;
    int screenY;
    int screenBottom;
    int scale;
    /**
     * True only on the updatePhysics call in which airTime reaches 0 or below; update reads it to
     * play landing shakes and dust.
     */
    boolean landed;
    /**
     * 0 while inside the road bounds, 1 when partly past one, 2 when the whole car is past it;
     * edgeDir records which bound, 1 left and 2 right.
     */
    int edgeSide;
    int edgeDir;
    int bounceCount;
    int savedForce;
    int airFrames;
    /**
     * While true, updatePhysics leaves speed unchanged. setState sets it, and updateWhileCrashed
     * clears it when stunTime runs out or on respawn.
     */
    boolean frozen;
    /**
     * A single static effect slot shared by all cars; queueEffect fills it, advanceEffect ages it
     * and drawQueuedEffect draws it over the mode 0 car.
     */
    static int effectId;
    static int effectFrame;
    static int effectDuration;
    static boolean effectLoop;
    static int effectPriority;
    /**
     * Upper speed of each gear; update shifts between indices 1 and length-1, and the last entry
     * also serves as the top speed in computeAccelRate.
     */
    int gearSpeeds[];
    int maxCp;
    int maxSpeed;
    
    static int smokeTimer;
    /**
     * Countdown in the same frame-time units as frames: 1638 for a side bump, 3276 or 12288 after
     * setState(0). drawWreck picks its phases from it.
     */
    int stunTime;
    static int flashTimer;
    static int flashSprite;
    static int flashAnim;
    static int flashOffset;
    static Sprite plateSprite = null;
    static Sprite shadowSprite = null;
    static Sprite dustSpriteA = null;
    static Sprite dustSpriteB = null;
    static Sprite effectSprite = null;
    static Sprite sparkSprite = null;
    static Sprite skidSprite = null;
    static int gear;
    static int shownGear;
    static int limitedGear;
    static int spareSlot;
    static int clock;
    boolean crashed;
    static boolean driftFlag;
    static int driftPeak;
    static int sideForce;
    /**
     * Per grid slot: [0] is read by getLapTime and [1] is copied into [0] by saveLapTime whenever
     * an opponent is placed.
     */
    static int[][] lapHistory;
    /**
     * Indexed by dust intensity 0..2; the camera-shake offset is drawn from -jitter to jitter + 1.
     */
    static final int[] DUST_JITTER = { 2, 2, 1 };
    /**
     * DUST_TIMES[edgeSide][intensity] is the delay before the next shake; higher speed or rougher
     * edge gives a shorter delay.
     */
    static final int[][] DUST_TIMES = {{ 1638, 1228, 819 }, { 1228, 819, 614 }, { 819, 614, 409 }};
    /**
     * Five-slot ring of dust puffs: remaining life, starting life and spawn position. puffIndex is
     * the next slot to fill, and puffTimer spaces the spawns.
     */
    static int puffLife[] = new int[5];
    static int puffMaxLife[] = new int[5];
    static int puffX[] = new int[5];
    static int puffY[] = new int[5];
    static int puffTimer = 0;
    static int puffIndex = 0;
    static int shakeOffset;
    Car(int mode) {
        this.mode = mode;
    }

    /**
     * Returns true and applies a bump when this car and Game.player overlapped during the last
     * frame. Contact needs heights within 100, overlap along the track over the swept gaps, and
     * overlap across, with the other car's sideways sweep from prevLateral to lateral.
     */
    final boolean checkCollision() throws Exception {
        if (frozen)
            return false;
            
        Car other = Game.player;
        
        if (Game.raceOver)
            return false;

        if (Math.abs(airTime - other.airTime) > 100)
            return false;

        // Half widths depend on the shared steerIndex, so a turned car presents a different width
        // on each side.
        int w_left = sizes[8 + steerIndex];
        int w_right = sizes[8 - steerIndex];
        int w_len = sizes[13];

        int o_left = other.sizes[8 + steerIndex];
        int o_right = other.sizes[8 - steerIndex];
        int o_len = other.sizes[13];
        
        // gap is positive while this car is ahead. Using both this frame's gap and the last
        // frame's catches cars that passed through each other within one step.
        int gap = distanceTo(other);
        int oGap = prevDistanceTo(other);
        
        int minGap, maxGap;
        if (oGap > gap) {
            minGap = gap;
            maxGap = oGap;
        } else {
            minGap = oGap;
            maxGap = gap;
        }

        // The cars miss along the track if this car's nearest gap exceeds the other car's length
        // (clear ahead) or its furthest gap plus its own length is still negative (clear behind).
        if (o_len < minGap || maxGap + w_len < 0)
            return false;

        int myLeft = lateral - w_left;
        int myRight = lateral + w_right;
        
        int otherLeft, otherRight;
        if (other.lateral < other.prevLateral) {
            otherLeft = (other.lateral - o_left);
            otherRight = (other.prevLateral + o_right);
        } else {
            otherLeft = (other.prevLateral - o_left);
            otherRight = (other.lateral + o_right);
        }

        if (otherRight < myLeft || myRight < otherLeft)
            return false;
            
        // dLat is the relative sideways motion and dDrift the relative forward motion; their
        // squares split the impact into side and head-on shares.
        int dLat = (lateral - prevLateral) - (other.lateral - other.prevLateral);
        int dDrift = drift - other.drift;
        int distSq = dLat * dLat + dDrift * dDrift;
        // With no relative motion, the contact is treated as purely head-on so the divisions below
        // do not divide by zero.
        if (distSq == 0) {
            dDrift = 1;
            distSq = 1;
        }
        
        // Both weights are 12-bit fractions summing to about 4096. Example: dLat 3, dDrift 4 gives
        // distSq 25, latWeight 9*4096/25 = 1474 and driftWeight 16*4096/25 = 2621.
        int latWeight = (dLat * dLat << 12) / distSq;
        int driftWeight = (dDrift * dDrift << 12) / distSq;

        // The side push is half the steer difference times the side share, at least 500, in the
        // direction of dLat; equal and opposite amounts go to each car.
        int latDiff = Math.abs((steer) - (other.steer + sideForce)) * latWeight >> 12;
        int push = latDiff * 2048 >> 12;
        if (push < 500)
            push = 500;
            
        if (dLat < 0)
            push = -push;
            
        int speedDiff = Math.abs(speed - other.speed) * driftWeight >> 12;
        // The speed exchange equals the weighted speed difference, at least 11377 when there is
        // any head-on motion, and clamped from below at -79644.
        int drag = speedDiff * 4096 >> 12;
        if (dDrift != 0 && drag < 11377)
            drag = 11377;
            
        if (dDrift < 0)
            drag = -drag;
            
        if (drag < -79644)
            drag = -79644;
            
        steer -= push;
        other.steer += push;
        speed -= drag;
        other.speed += drag;
        
        // When this car was slowed but the other ends up faster, this car is put 22755 above the
        // other's speed.
        if (drag < 0 && other.speed > speed)
            speed = other.speed + 22755;
            
        boolean sideswipe = false;
        
        // Mostly head-on: if the cars also overlap sideways, this car is moved along the track.
        // When it was well behind and is now inside the other's length, it goes to exactly one
        // length back; when it crossed from behind to ahead, it goes back to a gap of 0.
        if (driftWeight > 1024) {
            if (lateral + w_right > other.lateral - o_left && lateral - w_left < other.lateral + o_right) {
                if (oGap > o_len / 2 && gap < o_len) {
                    advanceOnTrack(o_len - gap);
                } else if (oGap < 0 && gap > 0) {
                    advanceOnTrack(-gap);
                }
            }
        } else if (gap >= 0 && gap <= o_len) {
            // Mostly sideways: this car is placed touching the other on the side it came from, and
            // the hit counts as a sideswipe.
            if (prevLateral < other.prevLateral) {
                lateral = other.lateral - o_left - w_right;
            } else {
                lateral = other.lateral + o_right + w_left;
            }
            sideswipe = true;
        }

        // For mode 0 getLapTime returns 100, so this car never gets hit 0 here. An opponent with
        // lapHistory[gridSlot][0] of 0 or less takes hit 0.
        int lapTime = getLapTime();
        
        // Codes passed to setState: 1 pushes steer right, 2 pushes it left, and 3 only stuns. The
        // car on the left gets 2 on a sideswipe, and the other car is always pushed away from it.
        if (lateral < other.lateral) {
            setState(lapTime > 0 ? (sideswipe ? 2 : 3) : 0);
            other.setState(1);
        } else {
            setState(lapTime > 0 ? (sideswipe ? 1 : 3) : 0);
            other.setState(2);
        }
        
        collided = true;
        return true;
    }

    /**
     * Resolves every segment entered since the last frame against ramps, obstacle spans, roadside
     * objects and side barriers, changing lateral, speed and state as it goes. Nothing happens
     * once the race is over or while the car is wrecked.
     */
    final void applyTrackObjects() throws Exception {
        if (Game.raceOver)
            return;
        
        if (crashed)
            return;

        int w_left = sizes[8 + steerIndex];
        int w_right = sizes[8 - steerIndex];

        int carLeft = lateral - w_left;
        int carRight = lateral + w_right;

        // walk every segment passed since the last frame
        for (int i = prevPos; i != trackPos;) {
            // i starts at prevPos, so the first segment tested is the one after it and the last is
            // trackPos. When the car has not left its segment, no object is tested.
            i = (i + 1) % Game.segmentCount;

            for (int lane = 0; lane < 2; lane++) {
                // Each segment holds two object words; bits 13-15 give the type, and the lower
                // bits are type-specific.
                int val = Game.segmentObjects[(i) * 2 + lane];
                int type = val >> 13 & 7;

                if (type == 4) {
                    int rampSide = (val & 0xf00) >> 8;
                    // A type 4 ramp launches only a grounded car on its side: side 1 needs lateral
                    // <= 0, side 2 lateral >= 0, and side 3 either.
                    if (airTime == 0 && ((rampSide == 1 && this.lateral <= 0) || (rampSide == 2 && this.lateral >= 0) || rampSide == 3)) {
                        int power = (val & 0xff) * 10;
                        // Launch force scales with speed up to 227555. Example: power byte 100
                        // gives 1000, and at speed 113777 this becomes 500 << 12.
                        vertForce = (speed < 227555 ? power * speed / 227555 : power) << 12;
                        airTime = 1 ;
                        dustLeft = 4;
                        dustRight = 2;
                        Game.onJump();
                    }
                }

                if (mode == 0) {
                    // Only the mode 0 car checks obstacles and objects; a segment whose flag low
                    // byte is 208 crashes it when it is at a road edge.
                    if ((Game.segmentFlags[i] & 0xff) == 208 && edgeSide != 0)
                        setState(0);
                        
                    if (type == 3) {

                       // Type 3: the low byte selects a list of lateral spans stored as x1, x2
                       // pairs; bit 0x800 mirrors every span across the road centre.
                       short points[] = Game.obstacleSpans[val & 0xff];

                       if (points != null) {
                          boolean flip = (val & 0x800) != 0;
                          int countPoints = points.length;

                          for (int j = 0; j < countPoints; j += 2) {

                             int x1 = points[j];
                             int x2 = points[j + 1];

                             if (flip) {
                                int temp = x1;
                                x1 = -x2;
                                x2 = -temp;
                             }

                             // Overlap depths on each side of the car; both must be positive for
                             // contact.
                             int right = x2 - carLeft;
                             int left = carRight - x1;

                             if (right <= 0 || left <= 0)
                                continue;

                             // A graze under 100 units pushes the car out sideways as a side hit,
                             // and prevLateral is matched so the next sweep starts clear.
                             if (right < 100) {
                                lateral = x2 + w_left;
                                prevLateral = lateral;
                                setState(1);
                             } else if (left < 100) {
                                lateral = x1 - w_right ;
                                prevLateral = lateral;
                                setState(2);
                             } else {
                                // A deep hit moves the car back to the start of segment i.
                                // Example: trackPos 10, offset 300, i 9 gives -300 - 1024, landing
                                // at segment 9 offset 0.
                                advanceOnTrack(-offset + ((i-trackPos) << 10));
                                setState(0);
                             }
                          }
                       }

                       continue;
                    }

                    if (type == 1) {
                       // Type 1: low 9 bits are an object id; its lateral centre and type come
                       // from Game tables, and a width of 0 means the object cannot be hit.
                       int id = val & 0x1ff;
                       int pos = Game.objectOffsets[id];
                       int objType = Game.objectTypes[id] & 255;
                       int width = Game.objectWidths[objType];

                       if (width == 0)
                          continue;

                       int objLeft = pos - (width >> 1);
                       int objRight = pos + (width >> 1);

                       int left = objRight - carLeft;
                       int right = carRight - objLeft;

                       if (left > 0 && right > 0) {
                          // Objects without flash data block the car, except those whose info
                          // starts with 30, which raise event 3 and count a hit instead. Objects
                          // with flash data play a flash animation at their projected offset and
                          // shake the camera.
                          if (Game.objectFlashes[objType] == null) {
                             if (Game.objectInfo[objType][0] == 30) {
                                Game.triggerEvent(3, 0);

                                if (!Game.raceOver)
                                   Game.objectHits += 1;
                             } else if (left < 100) {
                                lateral = objRight + w_left ;
                                prevLateral = lateral;
                                setState(1);
                             } else if (right < 100) {
                                lateral = objLeft - w_right ;
                                prevLateral = lateral;
                                setState(2);
                             } else {
                                advanceOnTrack(-offset + ((i-trackPos) << 10));
                                setState(0);
                             }
                          } else {
                             flashSprite = Game.objectFlashes[objType][0];
                             flashAnim = Game.objectFlashes[objType][1];
                             flashTimer = 1638;
                             // Lateral distance to the object scaled by focalLength / CAMERA_BACK,
                             // giving the horizontal screen offset for the flash.
                             flashOffset = ((pos - lateral) * Game.focalLength)/Game.CAMERA_BACK;
                             Game.shake(1638, 0, 1, 2);
                          }

                          // Any overlapped object costs its slowdown percentage; a slowdown of 20
                          // leaves 80% of the speed.
                          speed = (speed * (100 - Game.objectSlowdown[objType])) / 100;
                       }
                    }
                }
            }
        }
        
        if (!crashed && edgeSide != 0) {
            // Bits 0-1 mark which sides have a barrier (1 left, 2 right, 3 both); bits 2-4 times
            // 100 is extra room past the road bound before the barrier stops the car.
            int leftRight = Game.segmentBarriers[trackPos] & 3;
            int value = (( Game.segmentBarriers[trackPos] >> 2 ) & 7) * 100;
            
            boolean noLeft  = leftRight == 3 || leftRight == 1;
            boolean noRight = leftRight == 3 || leftRight == 2;

            if (mode == 0) {
                if (edgeDir == 1 && noLeft) {
                   int left = getLeftBound();
                   if (lateral - w_left < left - value) {
                      lateral = left - value + w_left ;
                      setState(1);
                   }
                }

                if (edgeDir == 2 && noRight) {
                   int right = getRightBound();
                   if (lateral + w_right > right + value) {
                      lateral = right + value - w_right ;
                      setState(2);
                   }
                }
             }
        }
    }

    /**
     * Applies a hit: 0 is a heavy hit that wrecks the car when mode 0 has no health left, 1 and 2
     * are side bumps, 4 is an outright wreck, and any other value only stuns. Every hit freezes
     * the car; for mode 0 it also charges damage, recolours the health bar and fires
     * health-threshold events.
     */
    private void setState(int hit) {
        frozen = true;
        // crashed is cleared first, and only hits 0 and 4 set it again.
        crashed = false;
        int damageTier = 0;
        Game.damageTaken = 0;

        if (mode == 0) {
            // Damage tier by speed: 1 below half of maxSpeed, 2 below 80%, 3 above. Heavy hits and
            // wrecks charge double.
            damageTier = (speed < (maxSpeed >> 1)) ? 1 : (speed < (maxSpeed * 80) / 100) ? 2 : 3;
        }

        if (hit == 1) {
            if (mode == 0) {
                // Hit 1 guarantees a rightward steer of at least 50 beyond sideForce and turns the
                // heading by 16 minus half the segment's curve; hit 2 mirrors this.
                if (steer + sideForce < 50) {
                    steer = 50 - sideForce;
                }

                queueEffect(4, 819, false, 2);

                if (Game.heading < 0)
                    lateral += 200 - sideForce;

                Game.heading = Game.heading - ((Game.segmentCurve[trackPos] >> 1) - 16);
                if (speed > 79644)
                    speed = (speed * (384 - Math.abs(Game.heading) / 4)) / 384;

                Game.damageTaken = damageTier;
            }

            stunTime = 1638;
        } else if (hit == 2) {

            if (mode == 0) {

                if (steer + sideForce > -50) {
                   steer = -50 - sideForce;
                }

                queueEffect(5, 819, false, 2);

                if (Game.heading > 0)
                   lateral += -200 - sideForce;

                Game.heading = Game.heading - ((Game.segmentCurve[trackPos] >> 1) + 16);
                if (speed > 79644) {
                    speed = (speed * (384 - Math.abs(Game.heading) / 4)) / 384;
                }

                Game.damageTaken = damageTier;
            }

            stunTime = 1638;
        } else if (hit == 0) {

            // Out of health: the wreck drops boost and gets a steer that opposes the current
            // lateral offset, divided by the stunTime pending at this point. If the car is
            // grounded and not falling off an edge, it is thrown into the air with a random force.
            if (mode == 0 && Game.health <= 0) {
                crashed = true;
                Game.boostActive = false;
                Game.boostMeter = 0;
                steer = (-(lateral * 2) << 12) / stunTime;

                if (Game.fallSide == 0) {
                    if (airTime == 0) {
                        vertForce = (MathUtils.random(300, 500) << 12);
                        airTime = 1 ;
                    }
                }
            } else if (speed > 56888)
                speed /= 2;

            // stunTime here is the freeze countdown: a brief stun while health remains, a long
            // one for a wreck.
            stunTime = (mode == 0 && Game.health > 0)? 3276  : 12288;

            if (mode == 0) {
                state = 1;
                Game.shake(1638, 0, 1, 3);
                Game.damageTaken = 2 * damageTier;
            }
        } else if (hit == 4) {

            crashed = true;
            stunTime = 12288;
            Game.boostActive = false;
            Game.boostMeter = 0;
            Game.damageTaken = damageTier * 2;
        } else {
            stunTime = 1638;
        }

        if (mode == 0) {
            // Health bar colour runs from green at full health through yellow at half to red at
            // zero. Example, maxCp 100: health 75 gives red 127 and green 255, and health 25 gives
            // red 255 and green 127.
            int halfCp = maxCp >> 1;
            int lowCp = maxCp >> 2;
            int oldCp = Game.health;

            if (!Game.raceOver) {
                Game.health -= Game.damageTaken;
                Game.totalDamage += Game.damageTaken;
            }

            if (Game.health < 0)
                Game.health = 0;
                
            int red = 0;
            int green = 0;
            
            if (Game.health >= halfCp) {
                red = (255 * (maxCp - Game.health)) / halfCp;
                green = 255;
            } else {
                red = 255;
                green = (255 * Game.health) / halfCp;
            }

            Game.healthColor = (red << 16) | (green << 8);
            Game.healthBlink = 1;
            // The same dirtyFlags bit is set by update's low-health blink, whenever health
            // changes.
            Game.dirtyFlags |= 8;

            // Events fire only on the frame health first drops below half and below a quarter of
            // maxCp.
            if (oldCp >= halfCp && Game.health < halfCp)
                Game.triggerEvent(1, 50);

            if (oldCp >= lowCp && Game.health < lowCp)
                Game.triggerEvent(1, 20);
        }

        if (mode == 0) {
            driftFlag = false;
            driftPeak = 0;
        }
        
        // A side or minor hit that empties health recurses with hit 0 to wreck the car. The
        // recursion stops after one level because hit 0 never recurses.
        if (mode == 0 && Game.health <= 0 && hit != 0) {
            setState(0);
            
            if (!Game.raceOver)
                Game.wreckCount++;
        }
    }

    /**
     * Draws the mode 2 effect at the projected point. During screen state 40 each call also
     * advances countdownStep up to 4, which picks the animation frame. dragMode 0 draws nothing
     * and 1 draws a single group.
     */
    private void drawEffect(int cx, int cy, int scale) {
       Game.prepareEffect();

       if(Game.screenState == 40 ) {
          if(Game.countdownStep < 4) {
             Game.countdownStep++;
          }
       }

       if (dragMode == 0)
          return;

       if (dragMode == 1) {
          effectSprite.drawGroup(Game.graphics, 15, cx, cy, 0);
       } else {
          effectSprite.drawGroup(Game.graphics, 21 + Game.settings[1], cx, cy, 0);

          int anim = Game.screenState == 40? 5 : 3;
          effectSprite.drawAnimFrame(Game.graphics, anim, Game.countdownStep, cx, cy, 0);
       }
    }

    /**
     * During screen state 40 a car more than 1000 units (about one segment) behind the player is
     * deactivated.
     */
    final void checkRaceStart() {
        if (Game.screenState != 40)
            return;
            
        if (distanceTo(Game.player) < -1000)
            active = false;
    }

    /**
     * Projects the car into screen space through the per-slice view tables at i, using offset for
     * the in-segment position and lateral for sideways placement. Returns false when the point is
     * at or behind the camera. screenBottom is the ground point, screenY is lifted by airTime, and
     * scale is 2744320/dist in 12-bit units.
     */
    final boolean projectToScreen(int i) {
       int z = offset * Game.depthScale[i] >> 12;
       int dist = z + Game.depthBase[i];

       if (dist <= 0)
          return false;

       int ofX = offset * Game.xScale[i] >> 12;

       int x = ofX + lateral + Game.xBase[i];
       int ofY = offset * Game.yScale[i] >> 12;
       int y = ofY + Game.yBase[i];
       int screenX = 88 + x * Game.focalLength / dist;
       int screenY = Game.horizonY - y * Game.focalLength / dist;
       int screenY2 = airTime == 0 ? screenY : Game.horizonY - (y + airTime) * Game.focalLength / dist;
       int factor = 2744320 / dist;
       
       this.screenX = screenX;
       this.screenY = screenY2;
       this.screenBottom = screenY;
       this.scale = factor;

       return true;
    }

    /**
     * Mode 0 uses the full player drawing; opponents draw their body at most double size (8192),
     * two pixels lower.
     */
    final void draw() throws Exception {
       switch (mode) {
          case 0:
             drawCar(screenX, screenY);
             break;
    
          case 1:
             drawCarBody(screenX, screenY + 2, scale > 8192 ? 8192 : scale);
             break;
    
          case 2:
             drawEffect(screenX, screenY, scale);
       }
    }

    /**
     * Draws the frame of an animation matching progress/total; returns true
     * once the end is reached and the last frame is held.
     */
    static boolean drawAnimProgress(Sprite sprite, int anim, int cx, int cy, int progress, int total) {
    
       boolean ended = false;
    
       int length = sprite.getAnimLength(anim);
       // Example: length 8, progress 819, total 1638 gives frame 4. progress equal to total gives
       // frame 8, which is clamped to 7 and reported as ended.
       int frame = progress * length / total;
    
       if (frame > length - 1) {
          frame = length - 1  ;
          ended = true;
       }
    
       sprite.drawAnimFrame(Game.graphics, anim, frame , cx, cy, 0);
    
       return ended;
    }

    /**
     * Draws the opponent's marker. A car within 1000 ahead but off screen gets an arrow at the
     * left or right edge. A visible mode 1 car gets a place number, plate and car icon. A car more
     * than 300 behind gets a small triangle at markerY.
     */
    private void drawOverlay(int cx, int cy, int scale) {
       
       int dist = distanceTo(Game.player);
    
       if (mode == 1)
          Game.graphics.setColor(16711680);
    
       if (dist > -300) {
          
          boolean clipped = false;
          
          if (dist < 1000) {
             
             if (cx >= Game.WIDTH) {
                Game.fillTriangle(168, 152, 168, 144, 176, 148);
                clipped = true;
             } else if (cx <= 0) {
                Game.fillTriangle(8, 152, 8, 144, 0, 148);
                clipped = true;
             }
          }
    
          if (clipped || mode != 1)
             return;
    
          byte height = plateSprite.cellHeight[9];
          // The player takes up one place in the order, so opponents at or after the player's
          // place are shifted down one. Places 1-3 use plate animations 61-63, and the rest use
          // 64.
          int place = Game.playerPlace == gridSlot ? gridSlot + 2 : gridSlot + 1;
    
          int plateAnim = place <= 3 ? 61 + place - 1 : 64;
          boolean invert = place == 1;
    
          int plateScale = -20 * scale >> 12;
          int plateY = cy + plateScale;
    
          Game.drawNumber(place, plateAnim, -1 , 1, -1 , cx, cy + plateScale - height * 3 / 2, invert ? 1 : 0, 33);
          plateSprite.drawGroup(Game.graphics, 15, cx, plateY, 0);
    
          int plateHeight = Game.fonts[1].fontMetrics[1] + Game.fonts[1].fontMetrics[2] + height * 3 / 2;
          int carIcon = Game.carIcons[Game.gridCars[gridSlot]];
    
          Game.drawScaledSprite(carIcon, 4096, 1, cx, plateY - plateHeight, 0);
       } else {

          // Large scales pull the marker toward x = 0; at scale 16384 cx is halved.
          if (scale > 8192)
             cx = (cx << 13) / scale;

          Game.fillTriangle(cx, Game.markerY, cx + 4, Game.markerY - 4, cx - 4, Game.markerY - 4);
       }
    }
    

    /**
     * Draws an opponent: nothing when it is crashed or more than spawnAhead + 1000 ahead of the
     * player's last position. The side-view sprite 6 is used on sharp visible curves (|viewCurve|
     * >= 227) or when the car is more than 30 pixels to either side of the player, flipped for the
     * left.
     */
    private void drawCarBody(int screenX, int screenY, int scale) {
       
       if (trackDistance(trackSection, trackPos, offset, Game.player.prevSection, Game.player.prevPos, Game.player.prevOffset) > Game.spawnAhead + 1000)
          return;

       int spriteIndex = 0;
       int flip = 0;

       if (crashed)
          return;

       // Index into the visible segment window, wrapped when the car's segment is numerically
       // below the first visible segment.
       int index = trackPos - Game.viewSegments[0];
       if (index < 0)
          index += Game.segmentCount;

       int delta = Game.viewCurve[index];
       int relativeX = screenX - Game.player.screenX;

       if (Math.abs(delta) < 227) {
          if (relativeX > 30) {
             spriteIndex = 6;
             flip = 0;
          } else if (relativeX < -30) {
             spriteIndex = 6;
             flip = 1;
          }
       } else {
          spriteIndex = 6;
          flip = delta < 0 ? 1 : 0;
       }

       Game.drawScaledSprite(spriteIndex + Game.carSprites[gridSlot], scale, Game.frameCounter, screenX, screenY, flip);

       if (!Game.raceOver && gridSlot >= 0)
          drawOverlay(screenX, screenY, scale);
    }

    /**
     * Draws the mode 0 car: an optional object flash, then either the wreck (offset along fallSide
     * when falling off an edge) or the posed car with smoke and dust, then the queued effect.
     */
    private void drawCar(int cx, int cy) {

        if (flashTimer > 0) {
           drawAnimProgress(Game.sheets[flashSprite], flashAnim, cx + flashOffset, cy, 1638 - flashTimer, 1638);
        }

        int carY = cy + shakeOffset;

        if (crashed || Game.fallSide != 0) {
           if (Game.fallSide == 0) {
              drawWreck(cx, carY);
           } else {
              // A fall drifts the wreck sideways and down by one pixel per 100 units of elapsed
              // stun: 12288 - stunTime.
              drawWreck(cx + Game.fallSide * (12288 - stunTime) / 100, carY + (12288 - stunTime) / 100);
           }
           
        } else {

           // Smoke behind the player on the ground while the smoke timer runs or a skid recovers.
           if (airTime == 0 && (smokeTimer > 0 || Game.skidRecovery != 0)) {
              drawSmoke(2, 0);
           }

           // With no steer pose, uphill or downhill segments pick groups 11 or 12, and a car in
           // the air for under 1000 frames uses 11. Otherwise the group is 6 + steerIndex, 2..10.
           int index = 6;
           int si = steerIndex;

           if (si == 0) {
              if (airTime == 0) {
                 if (Game.segmentSlope[trackPos] != 0) {
                    if (Game.segmentSlope[trackPos] > 0)
                       index = 11;

                    if (Game.segmentSlope[trackPos] < 0)
                       index = 12;
                 }
              } else if (airFrames < 1000) {
                 index = 11;
              }
           }

           // Wheel layer 5 or 6 for the slope poses; otherwise 4 - |steerIndex|, 0..4.
           int var = index == 11 ? 5 : index == 12 ? 6 : 4 - Math.abs(si);

           drawCarAnim(cx, carY, index + si, var);

           int smokeMode = airTime == 0 || Game.landingDust > 0 ? 1 : 0;

           drawSmoke(smokeMode, shakeOffset);
        }

        if (airTime != 0 || state <= 1 || Game.raceOver) {
           drawQueuedEffect(cx, carY);
        }
     } 

    /**
     * Draws one pose from shadowSprite with both wheels from the dust sheets bobbing by
     * dustLeft/dustRight, sparks for a grounded wreck, and a damage overlay below 75% health.
     * Attribute bits 1 and 2 mirror the group horizontally and vertically.
     */
    private void drawCarAnim(int cx, int cy, int animIdx, int wheelLayer) {

        // Wheels alternate two frames while moving and hold frame 0 at standstill.
        int wheelFrame = Game.frameCounter & 1;

        if (speed == 0)
           wheelFrame = 0;

        int flags = shadowSprite.getGroupAttr(animIdx, 0);
        int carAnimX = shadowSprite.getGroupX(animIdx, 0);
        int carAnimY = shadowSprite.getGroupY(animIdx, 0);
        int carAnimW = shadowSprite.getGroupWidth(animIdx, 0);
        int carAnimH = shadowSprite.getGroupHeight(animIdx, 0);
        
        if (crashed && Game.fallSide == 0) {
           System.out.println("carAnimX is " + carAnimX + " carAnimY is " + carAnimY + " carAnimW is " + carAnimW + " carAnimH is " + carAnimH);
           int spark = Game.frameCounter % sparkSprite.getAnimLength(14 );
           sparkSprite.drawAnimFrame(Game.graphics, 14 , spark , cx + carAnimX + (carAnimW >> 1), cy + carAnimY + (carAnimH >> 2), 0);
        }
        
        int drawX = cx + carAnimX;
        
        if ((flags & 1) != 0)
           drawX += carAnimW;
           
        int drawY = cy + carAnimY;
        
        if ((flags & 2) != 0)
           drawY += carAnimH;

        if (wheelLayer >= 0) {
           dustSpriteA.drawAnimFrame(Game.graphics, wheelLayer, wheelFrame , drawX, drawY + dustLeft, flags);
           dustSpriteB.drawAnimFrame(Game.graphics, wheelLayer, wheelFrame , drawX, drawY + dustRight, flags);

           // Negative wheel offsets set by landings relax one pixel per draw back to 0.
           if (dustLeft < 0)
              dustLeft++;

           if (dustRight < 0)
              dustRight++;
        }

        // While braking (state 0) the straight pose uses group 13 in place of 6.
        if (state == 0 && animIdx == 6)
           shadowSprite.drawGroup(Game.graphics, 13 , cx, cy, 0);
        else
           shadowSprite.drawGroup(Game.graphics, animIdx, cx, cy, 0);

        int healthPct = Game.health * 100 / maxCp;

        if (healthPct < 75 && Game.fallSide == 0) {
           // Damage level 0..2 from health percent: 60 gives 0, 30 gives 1, 10 gives 2. Each pose
           // has three overlay groups starting at 18 + (animIdx - 2) * 3.
           int idx = 18 + (animIdx - 2) * 3 + (2 - healthPct / 25);

           Game.sheets[Game.damageSheet].drawGroup(Game.graphics, idx, cx + carAnimX, cy + carAnimY, 0);
        }
    }


    /**
     * Skid marks only for the mode 0 car on the road, drawn at the ground point with the current
     * steer pose.
     */
    final void drawSkid() {
        if (mode != 0 || crashed)
            return;
            
        skidSprite.drawGroup(Game.graphics, 5 + steerIndex, screenX, screenBottom, 0);
    }

    /**
     * Example: with effect 4 (priority 2) running, a landing effect at priority 3 is dropped, but
     * a wreck effect at priority 0 replaces it and restarts from frame 0.
     */
    static void queueEffect(int id, int duration, boolean loop, int priority) {
       // a running effect is only replaced by one of lower priority value
       if(effectId != -1) {
          if(effectPriority <= priority ) {
             return;
          }
       }

       effectId = id;
       effectFrame = 0;
       effectDuration = duration;
       effectLoop = loop;
       effectPriority = priority;
    }


    /**
     * Draws the queued effect frame for its progress; effect 6 is shifted sideways by the mean x
     * of the second and third smoke points of the current pose.
     */
    private static void drawQueuedEffect(int cx, int cy) {
        if (effectId < 0)
            return;
            
        int offsetX = 0;

        if (effectId == 6 ) {
           byte data2[] = spriteData[steerIndex + 4];
           offsetX = data2.length == 0? 0 : (data2[3] + data2[6]) / 2;
        }

        drawAnimProgress(sparkSprite, effectId, cx + offsetX, cy, effectFrame, effectDuration);
    }
    

    /**
     * Ages the queued effect by delta. Looping effects wrap their frame, and one-shot effects
     * clear when they pass their duration.
     */
    private static void advanceEffect(int delta) {
        if (effectId < 0)
            return;
    
        effectFrame += delta;
    
        if (effectFrame > effectDuration) {
            if (effectLoop) {
                effectFrame -= effectDuration ;
            } else {
                clearEffect();
            }
        }
    }

    /**
     * Priority 100 sits above every value queued in the code, so any new effect can take the empty
     * slot.
     */
    static void clearEffect() {
        effectId = -1; 
        effectFrame = 0;
        effectPriority = 100;
    }

    /**
     * Wreck animation in three phases from stunTime: above 10752 a tumble pose, then a spark-sheet
     * animation stretched over 10752 - 2457 = 8295 units, then a final pose. The side comes from
     * the sign of lateral.
     */
    private void drawWreck(int cx, int cy) {

       boolean drawSprite = true;
       int index = -1;
       int anim = -1;

       if (stunTime > 10752) {
          index = 0;
          anim = lateral < 0 ? 2 : 10;
       } else if (stunTime > 2457) {
          anim = Game.fallSide == 0 ? 1 : 3;

          if (lateral < 0)
             anim = Game.fallSide == 0 ? 0 : 2;

          drawSprite = false;
       } else {
          index = 0;
          anim = lateral < 0 ? 14 : 15;
       }

       // Over the last 4096 units of stun the camera tilt flips from 1 to -1 at 2048.
       if (stunTime < 4096 && !Game.raceOver) {
          Game.cameraTilt = stunTime > 2048 ? 1 : -1;
       }

       if (drawSprite) {
          drawCarAnim(cx, cy, anim, index);
       } else {
          drawAnimProgress(sparkSprite, anim, cx, cy, 10752 - stunTime, 8295);
       }
    }

    /**
     * The mode 0 car reports a fixed 100, so its bumps are never turned into heavy hits by
     * checkCollision.
     */
    private int getLapTime() {
        return mode == 1 ? lapHistory[gridSlot][0] : 100;
    }

    private void saveLapTime() {
        lapHistory[gridSlot][0] = lapHistory[gridSlot][1];
    }

    /**
     * Puts Game.rival on the grid at race start: half the spawn-ahead distance in front of the
     * player in race modes 0 and 3. In an event, the slot and place come from Game.startPlace, and
     * a start place below 1 puts the rival behind the player in slot 0 with place 0.
     */
    static void placeAtStart() throws Exception {
       Car car = Game.rival;

       if (Game.raceMode == 0 || Game.raceMode == 3) {
          car.placeOnTrack(Game.player.trackSection, Game.player.trackPos, Game.player.offset, Game.spawnAhead >> 1);
    
          car.gridSlot = Game.opponentCount - 1;
          car.active = true;
          car.lateral = 0;
          car.speed = 0;
          car.saveLapTime();
       }
    
       Game.lastPlace = Game.playerPlace = car.gridSlot + 1;
    
       if (Game.eventIndex >= 0) {
          car.gridSlot = Game.startPlace - 1;
          Game.lastPlace = Game.playerPlace = car.gridSlot + 1;
    
          if (car.gridSlot < 0) {
             car.gridSlot = 0;
             car.placeOnTrack(Game.player.trackSection, Game.player.trackPos, Game.player.offset, -Game.spawnAhead >> 2);
             Game.lastPlace = 0;
             Game.playerPlace = 0;
          }
       }
    }

    /**
     * Moves the car one slot up or down the grid and respawns it at the edge of the spawn window,
     * ahead when moving forward, behind otherwise. With wrapForward the slot goes down by one
     * unless it is already 0, in which case it respawns behind.
     */
    private void stepToGrid(boolean forward, boolean wrapForward) throws Exception {
       // Grid changes apply only in race modes 0 and 3.
       if (Game.raceMode == 0  || Game.raceMode == 3) {
           if (wrapForward) {
               if (gridSlot == 0) {
                   forward = false;
               } else {
                   forward = true;
                   gridSlot = gridSlot - 1;
               }
           } else {
               gridSlot += forward ? -1  : 1;
           }

           placeOnTrack(Game.player.prevSection, Game.player.prevPos, Game.player.prevOffset, forward? Game.spawnAhead : Game.spawnBehind);

           lateral = 0;

           // Opponent cruising speed drops linearly with grid slot from opponentTopSpeed toward
           // opponentLowSpeed, plus a random spread, minus a share of the segment curve in
           // degrees. Example: top 200, low 150, 5 cars, slot 2 gives 200 - 2*50/5 = 180 before
           // spread and curve.
           int spawn = Game.opponentTopSpeed - gridSlot * (Game.opponentTopSpeed - Game.opponentLowSpeed) / Game.opponentCount
                 + MathUtils.random(0, Game.speedSpread) - ( Game.curveSlowdown * Math.abs((Game.segmentCurve[trackPos] * 360) >> 11) / 256);

           // placeBias is added in full when the player leads and reversed when the player is
           // last. The result is scaled by 10/36 and moved to 12-bit.
           speed = ((spawn + (Game.placeBias * (Game.opponentCount - Game.playerPlace * 2) / Game.opponentCount)) * 10 / 36) << 12 ;
           targetSpeed = speed;

           saveLapTime();
           active = true;
       }
    }

    /**
     * Moves a lateral position by half the road half width toward and past the centre: with
     * roadHalfWidth 1000, 300 becomes -200 and -300 becomes 200.
     */
    private static int shiftTowardsCentre(int value) {
       int offset = value > 0 ? -Game.roadHalfWidth : Game.roadHalfWidth;
       return value + (offset >> 1) ;
    }

    /**
     * Opponent controller: keeps the car within the player's spawn window by re-gridding it,
     * recomputes its target speed every call, steers toward a point across the road from the
     * player, then runs physics. Inactive cars are skipped; after the race or while wrecked only
     * physics runs.
     */
    final void updateMovement(int ticks) throws Exception {
       int steerTarget;

       if (!active)
          return;

       if (Game.raceOver) {
          speed = Game.player.speed;
          targetSpeed = Game.player.speed;
          steer = 0;
          updatePhysics(ticks, false);
          return;
       }

       if (crashed) {
          updatePhysics(ticks, false);
          return;
       }

       Car other = Game.player;
       int carGap = trackDistance(trackSection, trackPos, offset, other.prevSection, other.prevPos, other.prevOffset);
       int side = shiftTowardsCentre(other.lateral);

       // Too far ahead: re-spawned behind the player with the next grid slot, unless it is already
       // in the last slot.
       if (carGap > Game.spawnAhead + 1000) {
          if (gridSlot != Game.opponentCount - 1) {
              stepToGrid(false, false);
          }
       } else if (carGap <= 1024 && (carGap <= 0 || Game.displaySpeed(other.speed) <= 80) && carGap <= Game.spawnBehind && carGap < Game.spawnBehind - 1000) {
          if (gridSlot != 0) {
              stepToGrid(true, false);
          }
       }


       int calcSpeed = Game.opponentTopSpeed - gridSlot * (Game.opponentTopSpeed - Game.opponentLowSpeed) / Game.opponentCount
             + MathUtils.random(0, Game.speedSpread) - ( Game.curveSlowdown * Math.abs( (Game.segmentCurve[trackPos] * 360) >> 11 ) / 256);

       targetSpeed =  ((calcSpeed + (Game.placeBias * (Game.opponentCount - Game.playerPlace * 2) / Game.opponentCount)) * 10 / 36) << 12;

       // clampLateral returns how far the car must move across to reach the target. At 0 the steer
       // is brought toward 0. Otherwise steer moves a fraction of the remaining difference each
       // call, at least one unit, doubled in the air.
       if ((steerTarget = clampLateral(side)) == 0) {
          int step;

          if (Math.abs(step = ( ticks * (steerTarget >> 6) / sizes[1])) >= Math.abs(steer)) {
             steer = 0;
          } else {
             if (steer >= 0) {
                if (steer > 0) {
                   steer -= step;
                }
             } else {
                steer += step;
             }
          }
       } else {
          int step = (ticks * (steerTarget - steer) / sizes[0]) >> 2;

          if (steer != steerTarget && step == 0) {
             step = steerTarget < 0 ? -1 : 1;
          }

          if (airTime != 0)
             step <<= 1;

          steer += step;
       }
       
       updatePhysics(ticks, false);
    }

    /**
     * Draws the dust, skid lines and sparks attached to the contact points of the current pose.
     * flags chooses which kinds are drawn: bit 1 puffs, bit 2 skid lines. Each call also counts
     * landingDust and gearFlash down by one and then finishes the smoke pass.
     */
    private void drawSmoke(int flags, int offsetY) {
       byte[] points = spriteData[steerIndex + 4];

       if (points == null)
          return;

       int count = points.length;
       int i = 0;

       // each entry: x, y and flag bits (1 = puffs, 2 = skid lines, 4 = sparks)
       while (i < count) {
          int posX = points[i++];
          int posY = points[i++] + offsetY;
          int flag = points[i++];

          int f = flag & flags;

          // Puffs are drawn for points with puff bit 1 selected, or for any non-spark point while
          // landing dust is active.
          if ((f & 1) != 0 || ((flag & 4) == 0 && Game.landingDust > 0)) {

             // Lateral in tenths of the half width decides road or verge surface. Example: lateral
             // 600 with half width 1000 gives 6, past a surfaceWidth of 5, so the verge applies.
             int tiltFactor = (lateral * 10 / Game.roadHalfWidth);
             int tiltType = Game.roadSurface[trackPos];

             if (tiltFactor < -Game.surfaceWidth[trackPos]
                   || tiltFactor > Game.surfaceWidth[trackPos])
                tiltType = Game.vergeSurface[trackPos];

             for (int j = 0; j < 5; j++) {
                if (puffLife[j] > 0) {

                   int toneIndex = tiltType;

                   if (tiltFactor < -Game.surfaceWidth[trackPos]
                         || tiltFactor > Game.surfaceWidth[trackPos])
                      toneIndex = Game.vergeSurface[trackPos];

                   // At a road edge the surface comes from column 3 of the edge table for this
                   // segment's edge type.
                   if (edgeSide != 0)
                      toneIndex = Game.edgeTable[Game.segmentEdges[trackPos] * 4 + 3];

                   int spriteBase = 4096;
                   int randomRange = 0;
                   int animId = Game.surfaceStyles[toneIndex][2];

                   // While skidding or recovering, puffs grow toward 6144 (except on surface 4)
                   // and use a random sprite variant.
                   if (Math.abs(Game.steerHold) > Game.skidLimit || Game.skidRecovery != 0) {
                      spriteBase = toneIndex != 4 ? 6144 : 4096;
                      randomRange = MathUtils.random(0, 2);
                   }

                   // Age of the puff as a 12-bit fraction: 0 at spawn, 4096 at expiry. Example:
                   // max life 2048 with 1024 left gives 2048.
                   int lifeRatio = ((puffMaxLife[j] - puffLife[j]) << 12) / puffMaxLife[j];

                   int heading = (512 - (Game.heading - Game.smoothHeading));

                   if (heading < 0)
                      heading += 2048;

                   int wobble = (4096 + Math.abs(MathUtils.sinTable[(heading)
                         & 2047]) * 3) >> 12;

                   // Puff size grows from 2048 toward spriteBase with age, scaled by the integer
                   // wobble taken from the heading gap.
                   int scaleByTilt = 2048 + ((spriteBase - 2048) * lifeRatio * wobble >> 12);

                   int scale;

                   if (Game.landingDust <= 0) {
                      // Puffs rise up to 19 pixels with age, swung by the draw heading.
                      scale = 19 * lifeRatio >> 12;

                      int swingIdx = (Game.drawHeading >> 1) & 2047;

                      scale = (scale * MathUtils.sinTable[swingIdx]) >> 12;
                   } else {
                      scale = (19 * lifeRatio >> 12) / 3;
                   }

                   int angle = Game.drawHeading;
                   int base = 512 - angle;

                   if (base < 0)
                      base += 2048;

                   int baseSin = MathUtils.sinTable[base & 2047];
                   int negSin = angle < 0 ? angle + 2048 : angle;
                   int currentSin = MathUtils.sinTable[(negSin) & 2047];
                   // Sideways drift of the puff from the draw heading; sinTable holds 12-bit cosine
                   // over 2048 steps, so 512 minus an angle gives its sine.
                   int offsetX = scale * baseSin / currentSin;

                   // For surfaces 1, 2, 3, 5 and 6, the sideways drift follows the gap between
                   // steering heading and draw heading.
                   if (toneIndex == 2 || toneIndex == 1 || toneIndex == 3
                         || toneIndex == 5 || toneIndex == 6) {
                      heading = 512 - (Game.heading - Game.drawHeading);

                      if (heading < 0)
                         heading += 2048;

                      int oldIndex = -scale
                            * MathUtils.sinTable[(heading) & 2047];

                      int negHeading = Game.heading - Game.drawHeading;

                      if (negHeading < 0)
                         negHeading += 2048;

                      offsetX = oldIndex
                            / MathUtils.sinTable[(negHeading) & 2047];
                   }

                   if (Game.landingDust > 0) {
                      // Landing dust envelope over landingDust counting 6..1: the factor is 2, 4,
                      // 3, 2, 1, 1 times 4096 >> 1. At 6 the scale is 4096, and at 4 it peaks at
                      // 8192.
                      scaleByTilt = 4096 * (Game.landingDust < 4 ? Game.landingDust : (Game.landingDust > 4 ? 8 - Game.landingDust : 4)) >> 1;
                      randomRange = MathUtils.random(0, 2);

                      int negSteer = Game.heading;

                      if (Game.heading < 0)
                         negSteer += 2048;

                      // i already points past the triple. Points read first (i of 3 or 6) fan out
                      // to one side with angle -300 and 10 pixels left; later points fan to the
                      // other side. The first and fourth points are drawn smaller.
                      if (i < 7) {
                         heading = 512 - (Game.heading - 300);

                         if (heading < 0)
                            heading += 2048;

                         int steerbase = MathUtils.sinTable[(heading) & 2047];

                         offsetX = scale * steerbase
                               / MathUtils.sinTable[(negSteer) & 2047];
                         offsetX -= 10;
                      } else {
                         heading = 512 - (Game.heading + 300);

                         if (heading < 0)
                            heading += 2048;

                         int steerbase = MathUtils.sinTable[(heading) & 2047];

                         offsetX = scale * steerbase
                               / MathUtils.sinTable[(negSteer) & 2047];
                         offsetX += 10;
                      }

                      if (i == 3 || i == 12) {
                         scaleByTilt = scaleByTilt - 2047;
                      }
                   }

                   Game.drawScaledSprite(animId + randomRange, scaleByTilt, Game.frameCounter,
                         offsetX + puffX[j] + posX, posY + puffY[j] + scale, 0);

                   if (toneIndex == 2 || toneIndex == 3 || toneIndex == 1
                         || toneIndex == 6) {
                      // Loose surfaces also emit debris from columns 3 and 4 of the surface style.
                      Game.addDebris(Game.surfaceStyles[toneIndex][3], Game.surfaceStyles[toneIndex][4]);
                   }
                }
             }
          }

          if ((f & 2) != 0) {
             int delta = Game.drawHeading - Game.heading / 3;
             // Horizontal run of a 45-pixel skid line, from the heading left after removing a
             // third of Game.heading from drawHeading, plus half the point's x.
             int dx1 = 50 * MathUtils.sinTable[(512 - delta < 0 ? 512 - delta + 2048 : 512 - delta) & 2047] / MathUtils.sinTable[(delta < 0 ? delta + 2048 : delta) & 2047] + (posX >> 1);

             // Unlike the puffs, the skid colour measures lateral against half width plus
             // shoulder.
             int side = lateral * 10 / (Game.roadHalfWidth + Game.shoulderWidth);

             int toneIndex2 = Game.roadSurface[trackPos];

             if (side < -Game.surfaceWidth[trackPos]
                   || side > Game.surfaceWidth[trackPos])
                toneIndex2 = Game.vergeSurface[trackPos];

             Game.graphics.setColor(Game.surfaceStyles[toneIndex2][0]);

             int dx2 = screenX + posX;
             int dy = screenY + posY;

             // Four parallel lines in the surface's first colour, edged by two lines in its second
             // colour.
             for (int j = -2; j < 2; j++) {
                Game.graphics.drawLine(dx2 + j, dy, dx2 + j + dx1, 45 + dy);
             }

             Game.graphics.setColor(Game.surfaceStyles[toneIndex2][1]);

             Game.graphics.drawLine(dx2 - 2, dy, dx2 - 2 + dx1, dy + 45);
             Game.graphics.drawLine(dx2 + 2, dy, dx2 + 2 + dx1, dy + 45);
          }

          // Spark points flash for two alternating frames while a gear change flash runs or boost
          // is active.
          if (!Game.raceOver && (flag & 4) != 0 && (Game.gearFlash > 0 || Game.boostActive)) {
             sparkSprite.drawAnimFrame(Game.graphics, 13 , Game.frameCounter & 1, screenX + posX, screenY + posY, 0);
          }
       }

       if (Game.landingDust > 0)
          Game.landingDust--;

       if (Game.gearFlash > 0)
          Game.gearFlash--;

       Game.finishSmoke();
    }

    /**
     * Acceleration falls linearly as speed approaches three times the top gear speed, then loses a
     * surface percentage (0: 10, 1: 20, 2 or 6: 30, 3: 40, others 0), 4% per degree of slope
     * outside race mode 2, and is tripled under boost. Example: accelPower 1000, top 300000, speed
     * 150000 gives 833, and 666 on surface 1.
     */
    private int computeAccelRate() {
       
       int oldZone = Game.roadSurface[trackPos];
       int comparison = (lateral * 10) / Game.roadHalfWidth;

       if (comparison < (-Game.surfaceWidth[trackPos]) || comparison > Game.surfaceWidth[trackPos]) {
          oldZone = Game.vergeSurface[trackPos];
       }

       int drag = 0;

       switch (oldZone) {
       default:
          break;
       case 0:
          drag = 10;
          break;
       case 1:
          drag = 20;
          break;
       case 2:
          drag = 30;
          break;
       case 3:
          drag = 40;
          break;
       case 6:
          drag = 30;
          break;
       }

       // slope * 360 >> 11 turns the 2048-steps-per-turn angle into degrees.
       int terrainDrag = (Game.segmentSlope[trackPos] * 360) >> 11;
       int rate = (accelPower * (gearSpeeds[gearSpeeds.length - 1] - speed / 3)
             / gearSpeeds[gearSpeeds.length - 1]) * (100 - drag) / 100;

       if (Game.raceMode != 2)
          rate = (rate * (100 - terrainDrag * 4) / 100);

       if (Game.boostActive)
          rate *= 3;

       return rate;
    }

    /**
     * Braking rate from the car's brakePower, reduced by surface drag and aided on downhill outside
     * mode 2; quartered while the hard-turn keys are held.
     */
    private int computeBrakeRate() {
       
       int terrain = Game.roadSurface[trackPos];
       int surface = (lateral * 10) / Game.roadHalfWidth ;

       if (surface < (-Game.surfaceWidth[trackPos])
             || surface > Game.surfaceWidth[trackPos])
          terrain = Game.vergeSurface[trackPos];

       int drag = 0;

       switch (terrain) {
          default:
             break;
          case 0:
             drag = 10;
             break;
          case 1:
             drag = 20;
             break;
          case 2:
             drag = 30;
             break;
          case 3:
             drag = 40;
             break;
          case 6:
             drag = 30;
             break;
       }

       // Each degree of slope changes braking by 4% outside race mode 2: positive slope raises it
       // and negative slope lowers it.
       int cc = (Game.segmentSlope[trackPos] * 360 ) >> 11;
       int brakeRate = brakePower * (100 - drag) / 100;

       if (Game.raceMode != 2)
          brakeRate = (brakeRate * (100 + cc * 4) / 100);

       if (Game.keys[2] > 0 || Game.keys[4] > 0)
          brakeRate >>= 2;

       return brakeRate;
    }

    /**
     * Top speed for this frame: maxSpeed while state > 0, otherwise 0. Surfaces 1, 2 and 6 cut it
     * by 10%, each degree of slope by 4% outside race mode 2, and boost adds half. Example:
     * maxSpeed 200000 on a 5-degree slope gives 160000.
     */
    private int computeMaxSpeed() {
       byte terrain = Game.roadSurface[trackPos];
       int surface = lateral * 10 / Game.roadHalfWidth;

       if (surface < -Game.surfaceWidth[trackPos]
             || surface > Game.surfaceWidth[trackPos])
          terrain = Game.vergeSurface[trackPos];

       int drag = 0;

       switch (terrain) {

       case 1:
          drag = 10;
          break;
       case 2:
          drag = 10;
          break;
       case 6:
          drag = 10;
          break;
       default:
          break;
       }

       int result = state > 0 ? maxSpeed : 0;

       result = result * (100 - drag) / 100;

       if (Game.raceMode != 2)
          result = result * (100 - ((Game.segmentSlope[trackPos] * 4 * 360) >> 11)) / 100;

       if (Game.boostActive)
          result += result >> 1;

       return result;
    }

    /**
     * Game.baseTurnRate reduced by the same surface percentages as acceleration.
     */
    private int computeTurnRate() {

       int terrain = Game.roadSurface[trackPos];
       int lateral = (this.lateral * 10 / Game.roadHalfWidth );

       if (lateral < -Game.surfaceWidth[trackPos] || lateral > Game.surfaceWidth[trackPos]) {
          terrain = Game.vergeSurface[trackPos];
       }

       int drag = 0;

       switch (terrain) {
       default:
          break;
       case 0:
          drag = 10;
          break;
       case 1:
          drag = 20;
          break;
       case 2:
          drag = 30;
          break;
       case 3:
          drag = 40;
          break;
       case 6:
          drag = 30;
          break;
       }

       return Game.baseTurnRate * (100 - drag) / 100;
    }

    /**
     * Steer hold beyond this limit counts as a skid. Rough surfaces lower it, and holding keys 2
     * or 4 sets it to 1, so almost any hold skids.
     */
    private int computeSkidLimit() {

       int terrain = Game.roadSurface[trackPos];
       int lateral = (this.lateral * 10) / Game.roadHalfWidth;

       if (lateral < (-Game.surfaceWidth[trackPos])
             || lateral > Game.surfaceWidth[trackPos])
          terrain = Game.vergeSurface[trackPos];

       int drag = 0;

       switch (terrain) {
       default:
          break;
       case 0:
          drag = 10;
          break;
       case 1:
          drag = 20;
          break;
       case 2:
          drag = 30;
          break;
       case 3:
          drag = 40;
          break;
       case 6:
          drag = 30;
          break;
       }

       int limit = Game.baseSkidLimit * (100 - drag) / 100;

       if (Game.keys[2] > 0 || Game.keys[4] > 0)
          limit = 1;

       return limit;
    }

    /**
     * Positive while this car is ahead of other; compares current positions, while prevDistanceTo
     * compares last frame's.
     */
    final int distanceTo(Car other) {
        return trackDistance(trackSection, trackPos, offset, other.trackSection, other.trackPos, other.offset);
    }

    private int prevDistanceTo(Car other) {
        return trackDistance(prevSection, prevPos, prevOffset, other.prevSection, other.prevPos, other.prevOffset);
    }

    // signed distance along the track, 1024 units per segment
    static int trackDistance(int thisSection, int thisPos, int thisOffset, int otherSection, int otherPos, int otherOffset) {
       // Example with 50 segments: this at section 1, segment 2, offset 100 and other at section
       // 0, segment 49, offset 900 gives 3 segments, so 3072 - 800 = 2272.
       int sectionDiff = thisSection - otherSection;
        int contiguousPosition = sectionDiff * Game.segmentCount + (thisPos - otherPos);

        int trackDiff = (contiguousPosition << 10) + (thisOffset - otherOffset);

        return trackDiff;
    }

    /**
     * Moves the car by a signed number of track units, renormalising offset into 0..1023 and
     * carrying into trackPos and trackSection. For mode 0 it also turns Game.heading and
     * smoothHeading by the curve of the distance covered, and scores segments left and checkpoints
     * crossed.
     */
    final void advanceOnTrack(int frames) {
       int steps = 0;
       int p = trackPos;
       int section = trackSection;

       if (mode == 0) {
          // Curve is added per fraction of segment covered. Example: offset 900, frames 1500 adds
          // 124/1024 of this segment, all of the next, then 352/1024 of the one after, ending at
          // offset 352 two segments on.
          if (offset + frames < 1024) {
             Game.heading += Game.segmentCurve[trackPos]
                   * frames / 1024;
             Game.smoothHeading += Game.segmentCurve[trackPos]
                   * frames / 1024;
          } else {
             int portion = 1024 - offset;

             Game.heading += Game.segmentCurve[trackPos]
                   * portion / 1024;
             Game.smoothHeading += Game.segmentCurve[trackPos]
                   * portion / 1024;

             int index = trackPos;
             int amount = frames - portion;

             while (amount > 1024) {
                index++;

                if (index == Game.segmentCount) {
                   index = 0;
                }

                Game.heading += Game.segmentCurve[index];
                Game.smoothHeading += Game.segmentCurve[index];
                amount -= 1024;
             }

             if (amount > 0) {
                index++;

                if (index == Game.segmentCount) {
                   index = 0;
                }

                Game.heading += Game.segmentCurve[index] * amount / 1024;
                Game.smoothHeading += Game.segmentCurve[index] * amount / 1024;
             }
          }

          // Both headings are clamped to ±384 after the curve is applied.
          if (Game.heading > 384) {
             Game.heading = 384;
          } else if (Game.heading < -384) {
             Game.heading = -384;
          }

          if (Game.smoothHeading > 384) {
             Game.smoothHeading = 384;
          } else if (Game.smoothHeading < -384) {
             Game.smoothHeading = -384;
          }
       }

       offset += frames;

       while (offset >= 1024) {
          if (mode == 0) {

             // Curve and slope sums grow once for each segment left going forward.
             Game.curveSum += Game.segmentCurve[trackPos];
             Game.slopeSum += Game.segmentSlope[trackPos];
          }

          offset -= 1024;
          trackPos++;

          if (trackPos == Game.segmentCount) {
             trackSection++;
             trackPos = 0;
          }
       }

       while (offset < 0) {
          offset += 1024;

          trackPos--;

          if (trackPos < 0) {
             trackPos = Game.segmentCount - 1;
             trackSection--;            
          }
       }

       // checkpoint crossing for the player
       if (mode == 0 && trackPos != p && section > 0) {
          // Checkpoints are listed up to 10, ended by a negative entry. Only the first one crossed
          // by this move is handled. It counts when the old segment is at or before it and the new
          // one is past it, including across a lap wrap.
          for (int i = 0; i < 10; i++) {
             if (Game.checkpoints[i] < 0)
                break;

             boolean flag = false;

             if ((section == trackSection && p <= Game.checkpoints[i] && trackPos > Game.checkpoints[i])
                   || (section < trackSection && p <= Game.checkpoints[i] && trackPos + Game.segmentCount > Game.checkpoints[i])) {
                flag = true;
             }

             if (flag) {
                // section - 1 is the lap index; marks are kept only for laps below lapCount, in
                // RGB. Green (65280) when placed 0, else yellow; when the place changed since the
                // last checkpoint, green for a lower place number and red for a higher one.
                if (--section < Game.lapCount) {
                   Game.checkpointMarks[section * 10 + i][1] = Game.playerPlace == 0? 65280 : 16776960;

                   if (Game.lastPlace != Game.playerPlace) {
                      Game.checkpointMarks[section * 10 + i][1] = Game.lastPlace > Game.playerPlace? 65280 : 16711680;
                      Game.lastPlace = Game.playerPlace;
                   }

                   if (Game.eventIndex >= 0 && trackSection <= Game.lapCount && !Game.raceOver) {
                      Game.bonusPoints += Game.checkpointPoints[section * Game.checkpointsPerLap + i];
                   }

                   if (trackSection <= Game.lapCount  && !Game.raceOver)
                      Game.checkpointFlash = 10;

                   Game.dirtyFlags |= 0x80;
                   break;
                }
             }
          }
       }
    }


    /**
     * One physics step: snapshots the previous position, moves speed toward targetSpeed unless
     * frozen, and pushes the car across from the curve (when grounded) and from steer. It moves
     * the car along the track and across by its heading, runs jump and landing physics, and
     * finally recomputes the edge state.
     */
    private void updatePhysics(int frames, boolean grounded) throws Exception {
        prevLateral = lateral;
        prevOffset = offset;
        prevPos = trackPos;
        prevSection = trackSection;

        if (!frozen) {
            int brakeRate = computeBrakeRate();
            int accelRate = computeAccelRate();

            if (Game.skidRecovery != 0) {
               
               int turn = 11 - Math.abs(Game.skidRecovery);

               if (turn < 0) {
                  turn = 0;
               }

               // During skid recovery, acceleration is zero while |skidRecovery| is above 11, then
               // rises to 10/22 of normal as it counts down.
               accelRate = accelRate * turn / 22;
            }

            // targetSpeed 0 means braking; accel holds this step's change for the display check in
            // update.
            if (targetSpeed == 0) {
                accel = -(brakeRate * frames >> 12);
                speed += accel;

                if (speed < 0) {
                    speed = 0;
                }

                // While keys 2 or 4 are held, braking that would cross below 34133 this step stops
                // at 34133.
                if ((Game.keys[2] > 0 || Game.keys[4] > 0) && ( (speed - accel) >= 34133) && speed < 34133) {
                    speed = 34133;
                }
            } else {
                if (targetSpeed < speed) {
                    speed -= brakeRate * frames >> 12;

                    if (speed < targetSpeed) {
                        speed = targetSpeed;
                    }
                } else {
                    if (Game.gearLimiter) {
                       // The limiter caps speed at 4/3 of the limited gear's speed, creeping at a
                       // quarter of the brake rate there. Below that, acceleration is halved for
                       // each gear of difference between gear and limitedGear.
                       int crate = gearSpeeds[limitedGear] * 1024 / 768;

                       if (speed >= crate) {
                          targetSpeed = crate;
                          accelRate = brakeRate >> 2;
                       } else if (limitedGear != gear) {
                          accelRate = accelRate / (1 << Math.abs(gear - limitedGear));
                       }
                    }

                    accel = speed;

                    // While launchBoost counts down, the acceleration rate is multiplied by 2/3.
                    if (Game.launchBoost > 0) {
                       Game.launchBoost -= frames;
                       accelRate *= 2;
                       accelRate = accelRate / 3;
                    }

                    if (targetSpeed < speed) {
                       speed -= accelRate * frames >> 12;

                       if (speed < targetSpeed) {
                          speed = targetSpeed;
                       }
                    } else {
                        // Speed closes a fraction of the gap to target each step: min(frames *
                        // rate >> 12, 4096)/4096. When that term is 1024, a quarter of the gap is
                        // closed.
                        speed += (Math.min(Math.max(frames * accelRate >> 12, 0), 4096) * (targetSpeed - speed)) >> 12;
                    }

                    // holding a hard turn at speed bleeds speed
                    if (Game.steerHold != 0 && speed > 68266) {
                       // Steer hold beyond 6 bleeds speed above 68266 in proportion to the brake
                       // rate.
                       int ctCopy = Math.abs(Game.steerHold);

                       if ((ctCopy -= 6) < 0) {
                          ctCopy = 0;
                       }

                       int penalty = brakeRate * ctCopy / 25;
                       speed -= (penalty >> 1) * frames >> 12;

                       if (speed < 0) {
                          speed = 0;
                       }
                    }
                }

                accel = speed - accel;
                // After either accelerating or slowing, a further 2000 * frames >> 12 is added to
                // speed.
                speed += 2000 * frames >> 12;
            }

            if (speed == 0) {
                steer = 0;

                if (mode == 0) {
                   sideForce = 0;
                }
            }
        }

        // Speed as a 12-bit fraction of 91022, used to scale the curve's sideways push.
        int speedRatio = (speed << 12) / 91022;

        if (grounded) {
            int factor = (3300 * speedRatio) >> 12;
            // A curve pushes a grounded car sideways in proportion to speed and curve. It keeps
            // 90% of the push, and for mode 0 the push shrinks as |heading| grows past 48.
            // sideForce keeps the result for setState.
            int slope = (Game.segmentCurve[trackPos] << 12) / 256;
            int force = (factor * slope) >> 12;
            force = (force * frames) >> 12;
            int force_2 = 9 * force / 10;

            if (mode == 0) {
               int swerve = Math.abs(Game.heading) - 48;
              
               if (swerve < 0){
                  swerve = 0;
               }

               force_2 = (force_2 * (384 - swerve)) / 384;
            }

            lateral += force_2;
            sideForce = force_2;
        }

        // Steer moves opponents across every step, but the mode 0 car only after a collision.
        if (mode != 0 || collided) {
          lateral += (steer * frames) >> 12;
        }

        int heading = Game.heading;
        int tilt;

        if (mode == 0) {

           // A skid keeps only a third of the heading for travel. Recovery blends it back over the
           // 22-step countdown, with 33 - |skidRecovery| parts of 33.
           if (Math.abs(Game.steerHold) > Game.skidLimit) {
              heading = Game.heading / 3;
           } else if (Game.skidRecovery != 0) {
              heading = (Game.heading * (33 - Math.abs(Game.skidRecovery))
                    / 33);

              if (Game.skidRecovery > 0)
                 Game.skidRecovery -= 1;
              else if (Game.skidRecovery < 0)
                 Game.skidRecovery += 1;
           }

           drift = ((speed * frames) >> 12) / 40;
           int str = 25 - Math.abs(Game.steerHold);

           if (Game.steerHoldTime > 12) {
              if (Game.steerHoldTime > 24) {
                 Game.steerHoldTime = 24;
              }

              int som = Game.steerHoldTime - 12;
              str += 25 * som / 12;
           }

           // Lateral motion is the sine part of travel scaled by how firmly the turn is held;
           // holding a full turn longer than 12 frames raises it up to double.
           int steering = ((MathUtils.sinTable[(512
                 - heading & 2047)] * drift) >> 12);
           // Example: hold 0 gives str 25, full lateral motion. Hold 25 gives 0 until held over 12
           // frames, rising to 25 at 24 frames, where steerHoldTime is capped.
           steering = steering * str / 25;
           int sf = 9 * steering / 10;
           lateral += sf;

           tilt = Game.segmentSlope[trackPos];
           // Forward travel is the cosine part of the heading times drift. Opponents travel the
           // full drift along the track.
           advanceOnTrack(MathUtils.sinTable[heading & 2047] * drift >> 12);

        } else {
           drift = ((speed * frames) >> 12) / 40;
           tilt = Game.segmentSlope[trackPos];
           advanceOnTrack(drift);
        }

        lastTilt = Game.segmentSlope[trackPos];
        landed = false;

        if (airTime == 0) {
           // tilt is the slope before moving and lastTilt after it. A slope drop of more than 22
           // at enough vertical speed launches the car.
           int tiltDiff = tilt - lastTilt;

           vertForce = (MathUtils.sinTable[(512 - tilt & 2047)]
                 * drift) / frames;

           // leaving a crest fast enough launches the car
           if (tiltDiff > 22 && vertForce > 200) {
              // The launch force is kept in savedForce for later bounces. The starting height
              // comes from the new segment's slope and how far into it the car already is.
              vertForce = (vertForce * 4096) >> 1;
              savedForce = vertForce;
              airTime -= MathUtils.sinTable[(512 - lastTilt & 2047)] * offset >> 12 >> 1;
              peakAir = airTime;

              if (airTime > 0) {
                 dustLeft = 2;
                 dustRight = airTime > 10 ? 4 : 2;
              }

              if (Game.raceMode == 2) {
                 Game.onJump();
              }
           }
        } else {

           if (bounceCount < 1 && !crashed) {
              // Only the first flight of an intact car adds its drift to the current air-distance
              // slot.
              Game.airDistance[Game.airSlot] += drift;
           }

           int angle = MathUtils.sinTable[(512 - lastTilt & 2047)]
                 * drift >> 2;

           int vertSpeed = vertForce >> 12;
           vertSpeed *= frames;
           vertSpeed -= angle;

           vertSpeed >>= 12;
           airTime += vertSpeed;
           airFrames += frames;

           if (airTime > peakAir) {
              peakAir = airTime;
           }

           // Gravity is stronger while rising (1200 per frame) than while falling (300),
           // multiplied by bounceCount + 1.
           if (vertSpeed > 0) {
              vertForce -= frames * 1200 * (bounceCount + 1);
           } else {
              vertForce -= frames * 300 * (bounceCount + 1);
           }

           if (vertForce < 0 && airTime < 60) {
              if (dustLeft == 0) {
                 dustLeft = -2;
              }
           }

           if (airTime <= 0) {
              landed = true;

              if (dustLeft > 0) {
                 dustLeft = 0;
              }

              dustRight = -4;
              int maxBounces = 1;

              if (Game.raceMode == 2) {
                 maxBounces = 3;
              }

              if (bounceCount == 0) {
                 // Integer division makes this either 0 or 20: airFrames * 1000 >> 12 must reach
                 // 1500, about 6144 frames of air, before the first landing costs 20% of speed.
                 int deduction = (airFrames * 1000 >> 12) / 1500 * 20;

                 if (deduction > 20) {
                    deduction = 20;
                 }

                 speed = speed * (100 - deduction) / 100;
              }

              // A wreck landing hard while moving bounces with a quarter of its reversed force.
              // Otherwise each landing bounces with savedForce halved per bounce until maxBounces
              // (3 in race mode 2), then the car settles.
              if (crashed && speed > 0 && vertForce < -4915200) {
                 vertForce = (-vertForce) / 4;
                 airTime = 1;
                 bounceCount = 0;
              } else {
                 if (bounceCount < maxBounces) {
                    bounceCount++;
                    vertForce = savedForce >> bounceCount;
                    airTime = 1 ;
                 } else {
                    vertForce = 0;
                    airTime = 0;
                    bounceCount = 0;
                 }
              }

              airFrames = 0;
           }
        }
        
        updateEdgeState();
    }

    /**
     * Clamps a desired lateral into a window of half the usable width inside the road bounds,
     * margin included, and returns how far the car must move. Example: left bound -1000 and margin
     * 100 give a left limit of -450.
     */
    private int clampLateral(int desired) {
       
       int carMargin = sizes[8];
       int leftLimit = (getLeftBound() + carMargin) >> 1;
       int rightLimit = (getRightBound() - carMargin) >> 1;

       if (desired < leftLimit) {
          desired = leftLimit;
       } else if (desired > rightLimit) {
          desired = rightLimit;
       }

       return desired - lateral;
    }

    /**
     * Places the car distance units past the given position and resets motion, air, stun and crash
     * state. targetSpeed is computed after state = 1 so it starts at full maxSpeed for this spot.
     * For mode 0 it also resets the shared pose and dust values, sets gridSlot to 2 and clears the
     * fall side.
     */
    final void placeOnTrack(int section, int position, int offset, int distance) {
       lateral = 0;
       prevLateral = lateral;
       trackSection = section;
       trackPos = position;
       this.offset = offset;

       advanceOnTrack(distance);

       prevSection = trackSection;
       prevOffset = this.offset;
       prevPos = trackPos;
       airTime = 0;
       vertForce = 0;
       airFrames = 0;
       bounceCount = 0;
       lastTilt = 0;
       dragMode = 0;
       speed = 0;
       accel = 0;
       drift = 0;
       state = 1;
       // computeMaxSpeed reads trackPos and lateral, so it must follow the placement.
       targetSpeed = computeMaxSpeed();
       frozen = false;
       stunTime = 0;
       crashed = false;
       steer = 0;

       if (mode == 0) {
          steerIndex = prevSteerIndex = shakeOffset = dustLeft = dustRight = 0;
          dustTimerA = dustTimerB = 1228;
          this.gridSlot = 2;
          Game.fallSide = 0;
       }

       edgeSide = 0;
       driftFlag = false;
       driftPeak = 0;
       shakeOffset = 0;
    }

    /**
     * Drops the size table; any later call that reads sizes would fail.
     */
    final void releaseData() {
        sizes = null;
        System.gc();
    }

    /**
     * Per-frame update of the mode 0 car. It handles end-of-race coasting, steering input and
     * skids, the eased draw heading and steer pose, target speed, physics, landings, road-edge
     * falls, gears, curve bonuses, dust, boost and slow repair. It runs before physics so
     * updatePhysics sees the fresh targetSpeed and heading.
     */
    final void update(int frames) throws Exception {
       Game.damageTaken = 0;
       advanceEffect(frames);

       if (flashTimer > 0) {
          flashTimer -= frames;
       }

       if (Game.raceOver) {
          if (Game.boostActive) {
             Game.boostActive = false;
             Game.boostMeter = 0;
          }

          steer = 0;
          // After the race the car coasts down by 113777 * frames >> 12 per frame and rolls its
          // pose out to ±4 while faster than 11377.
          speed = (speed - ((113777 * frames) >> 12));

          if (speed < 0) {
             speed = 0;
          }

          targetSpeed = speed;
          limitedGear = gear = 1;
          updatePhysics(frames, false);
          clock += frames;

          if (!crashed) {
             state = 1;

             if (speed > 11377) {
                if (steerIndex == 0) {
                   if (lateral > 0) {
                      Game.heading = Game.heading - 16;
                      steerIndex = steerIndex - 1;
                   } else {
                      Game.heading = Game.heading + 16;
                      steerIndex = steerIndex + 1;
                   }
                } else if (steerIndex < 0) {
                   if (steerIndex > -4) {
                      steerIndex = steerIndex - 1;
                   }
                } else if (steerIndex > 0 && steerIndex < 4) {
                   steerIndex = steerIndex + 1;
                }

                if (airTime == 0) {
                   spawnPuff(frames, 2048, 1, speed != 0);
                }
             } else {
                clearPuffs();
             }
          }

          Game.dirtyFlags |= 16;

          // Past the half width on an open-edged segment, the finished car is held at the road
          // edge.
          if (lateral >= Game.roadHalfWidth) {
             if (Game.openEdges && (Game.segmentFlags[trackPos] & 2) != 0) {
                lateral = Game.roadHalfWidth;
             }
          } else if (lateral <= -Game.roadHalfWidth && Game.openEdges && (Game.segmentFlags[trackPos] & 1) != 0) {
             lateral = -Game.roadHalfWidth;
          }
          return;
       }

       boolean onGround = airTime == 0;

       if (!crashed && onGround) {
          int oldCt = Game.steerHold;
          int previous = trackPos;

          Game.turnRate = computeTurnRate();
          Game.skidLimit = computeSkidLimit();

          // Keys 13, 2 or 5 steer left and 14, 4 or 7 right. The hold moves one step per frame to
          // ±25, and steerHoldTime counts frames held at full.
          if (Game.keys[13] > 0 || Game.keys[2] > 0 || Game.keys[5] > 0) {
             if (--Game.steerHold <= -25) {
                Game.steerHold = -25;
                Game.steerHoldTime++;
             } else {
                Game.steerHoldTime = 0;
             }
          } else if (Game.keys[14] > 0 || Game.keys[4] > 0 || Game.keys[7] > 0) {
             if (++Game.steerHold >= 25) {
                Game.steerHold = 25;
                Game.steerHoldTime++;
             } else {
                Game.steerHoldTime = 0;
             }
          }

          if (Game.keys[13] > 0 || Game.keys[2] > 0 || Game.keys[5] > 0) {
             if (Math.abs(Game.steerHold) > Game.skidLimit)
                Game.heading = Game.heading - 8;

             // A heading past 16 the other way snaps back 16 at once, so counter-steering is
             // quicker than turning.
             if (Game.heading > 16)
                Game.heading = Game.heading - 16;

             if (Game.keys[2] > 0)
                Game.heading = Game.heading - 16;

             Game.heading = Game.heading - Game.turnRate;

             if (Game.boostActive)
                Game.heading = Game.heading + 8;

             // Steering into a curve adds a third of its curve, scaled by how firmly the turn is
             // held, plus a tenth of that third.
             if (Game.segmentCurve[previous] > 0) {
                int slightlySteer = Game.segmentCurve[previous] / 3 ;
                int steerCopy = slightlySteer * Math.abs(Game.steerHold) / 25 ;
                steerCopy += slightlySteer / 10;
                Game.heading -= steerCopy;
             }

             if (Game.heading < -384)
                Game.heading = -384;
          } else if (Game.keys[14] > 0 || Game.keys[4] > 0 || Game.keys[7] > 0) {
             if (Math.abs(Game.steerHold) > Game.skidLimit)
                Game.heading = Game.heading + 8;

             if (Game.heading < -16)
                Game.heading = Game.heading + 16;

             if (Game.keys[4] > 0)
                Game.heading = Game.heading + 16;

             Game.heading = Game.heading + Game.turnRate;

             if (Game.boostActive)
                Game.heading = Game.heading - 8;

             if (Game.segmentCurve[previous] < 0) {
                int slightlySteer = Game.segmentCurve[previous] / 3 ;
                int steerCopy = slightlySteer * Math.abs(Game.steerHold) / 25 ;
                steerCopy += slightlySteer / 10;
                Game.heading = Game.heading - steerCopy;
             }

             if (Game.heading > 384)
                Game.heading = 384;
          }

          // Beyond the skid limit the heading keeps turning 8 per frame (16 on a curve) while the
          // hold relaxes one step every third frame. Within the limit the hold simply relaxes
          // toward 0.
          if (Game.steerHold < -Game.skidLimit) {
             Game.heading = Game.heading - 8;
             int slope = Game.segmentCurve[trackPos];

             if (slope != 0) {
                Game.heading = Game.heading - 8;
             }

             if (Game.heading < -384)
                Game.heading = -384;

             if (Game.frameCounter % 3 == 0)
                Game.steerHold = Game.steerHold + 1;
          } else if (Game.steerHold > Game.skidLimit) {
             Game.heading = Game.heading + 8;
             int slope = Game.segmentCurve[trackPos];

             if (slope != 0) {
                Game.heading = Game.heading + 8;
             }

             if (Game.heading > 384)
                Game.heading = 384;

             if (Game.frameCounter % 3 == 0)
                Game.steerHold = Game.steerHold - 1;
          } else if (Game.steerHold < 0) {
             if (Game.frameCounter % 3 == 0)
                Game.steerHold = Game.steerHold + 1;
          } else if (Game.steerHold > 0) {
             if (Game.frameCounter % 3 == 0)
                Game.steerHold = Game.steerHold - 1;
          }

          // A skid keeps the smoke timer full; the frame it ends, skidRecovery starts at ±22 and
          // updatePhysics counts it down.
          if (Math.abs(Game.steerHold) > Game.skidLimit) {
             smokeTimer = 3276;
          } else if (Math.abs(oldCt) > Game.skidLimit && Math.abs(Game.steerHold) <= Game.skidLimit) {
              Game.skidRecovery = oldCt > 0 ? 22 : -22;
          }

          // Releasing keys 12, 9, 2 and 4 (or using the limiter) sets state 1. Coming from state
          // 0, this starts a 2000-unit launch boost. Pressing one sets state 0 with smoke.
          if ((Game.keys[12] <= 0 && Game.keys[9] <= 0 && Game.keys[2] <= 0 && Game.keys[4] <= 0)
                || Game.gearLimiter) {
             if (state == 0) {
                Game.launchBoost = 2000;
             }

             state = 1;
          } else if (state != 0) {
             smokeTimer = 3276;
             state = 0;
          }

          // Collision steer halves every frame and is zeroed, with collided cleared, once it falls
          // between -2 and 2.
          steer = steer >> 1;

          if (steer < 2 && steer > -2) {
              steer = 0;
              collided = false;
           }
          
       }

       int cc5 = 0;

       // ease the drawn heading towards the steering heading
       if ((cc5 = Game.heading - Game.smoothHeading) != 0) {

          // The eased heading closes 1/6 of the gap while skidding, 1/5 in recovery and 1/4
          // otherwise. It always moves at least one unit, only on the ground, and never
          // overshoots.
          int cc = Math.abs(Game.steerHold) > Game.skidLimit ? 6 : (Game.skidRecovery != 0? 5 : 4);
          int dc = cc5 / cc;

          if (dc == 0) {
             dc = cc5 > 0 ? 1 : -1;
          }

          if (onGround) {
             Game.smoothHeading += dc;
          }

          int cc2 = Game.heading;

          if (cc5 > 0) {
             if (Game.smoothHeading > cc2) {
                Game.smoothHeading = cc2;
             }
          } else if (cc5 < 0 && Game.smoothHeading < cc2) {
             Game.smoothHeading = cc2;
          }
       }

       Game.drawHeading = Game.smoothHeading;

       int cc = Game.heading - Game.smoothHeading;

       prevSteerIndex = steerIndex;
       steerIndex = 0;

       // Pose thresholds on the gap are 5, 42, 85 and 141 in each direction. The pose changes by
       // at most one per frame, so a gap of 100 from pose 0 gives 1.
       if (cc <= -565 / 4) {
          steerIndex = -4;
       } else if (cc <= -341 / 4) {
          steerIndex = -3;
       } else if (cc <= -170 / 4) {
          steerIndex = -2;
       } else if (cc <= -22 / 4) {
          steerIndex = -1;
       } else if (cc >= 565 / 4) {
          steerIndex = 4;
       } else if (cc >= 341 / 4 ) {
          steerIndex = 3;
       } else if (cc >= 170 / 4) {
          steerIndex = 2;
       } else if (cc >= 22 / 4) {
          steerIndex = 1;
       }

       if (steerIndex < prevSteerIndex) {
          steerIndex = prevSteerIndex - 1;
       } else if (steerIndex > prevSteerIndex) {
          steerIndex = prevSteerIndex + 1;
       }

       targetSpeed = onGround ? computeMaxSpeed() : speed;

       // On a road edge the target speed loses half of the edge table's column 2 percentage when
       // partly off, and all of it when fully off.
       if (edgeSide != 0 && state != 0 && onGround) {
          int slope = Game.edgeTable[Game.segmentEdges[trackPos] * 4 + 2];

          if (edgeSide == 1 ) {
             targetSpeed = targetSpeed * (100 - slope / 2) / 100;
          } else {
             targetSpeed = targetSpeed * (100 - slope) / 100;
          }
       }

       if (state > 0 && speed == 0) {
          smokeTimer = 3276;
       }

       if (smokeTimer > 0) {
          smokeTimer -= frames;

          if (state < 1 && speed < 56888)
             smokeTimer = 0;
       }

       updatePhysics(frames, onGround && !crashed);

        // Entering a new section adds that section's lap score.
        if (prevSection != trackSection) {
          Game.dirtyFlags |= 1;
          Game.score += Game.lapScores[trackSection - 1];
       }

       boolean grounded = airTime == 0;

       if (speed > 0 && grounded && Game.fallSide == 0) {

          if (edgeSide == 2) {
             queueEffect(9, 2048, false, 4);
          } else if (edgeSide == 1) {
             queueEffect(edgeDir == 1 ? 7 : 8, 2048, false, 4);
          }
       }

       if (landed) {
          if (crashed) {
             if (Game.fallSide == 0) {
                if (airTime == 0) {
                   queueEffect(12, 6144, false, 0);
                } else {
                   queueEffect(11, 2457, false, 1);
                }
             }
          } else {

             // Landing shake grows with peak height up to 300. Example: peakAir 150 gives 2048, so
             // a 1638-unit shake at intensity 3.
             int cc6 = (peakAir << 12) / 300;

             if (cc6 > 4096) {
                cc6 = 4096;
             }

             int shake = 819 + (1638 * cc6 >> 12);
             int cc7 = 6 * cc6 >> 12;

             Game.shake(shake, 0, 1, cc7);

             int lat = (lateral * 10) / Game.roadHalfWidth ;
             int terrain = Game.roadSurface[trackPos];

             if (lat < (-Game.surfaceWidth[trackPos])
                   || lat > Game.surfaceWidth[trackPos]) {
                terrain = Game.vergeSurface[trackPos];
             }

             if (edgeSide != 0) {
                terrain = Game.edgeTable[Game.segmentEdges[trackPos] * 4 + 3];
             }

             // Surface 4 plays effect 6; other surfaces start the six-step landing dust if none is
             // running.
             if (terrain == 4) {
                queueEffect(6, 2048, false, 3);
             } else if (Game.landingDust == 0) {
                Game.landingDust = 6;
             }
          }
       }

       // Marks the speed display dirty when speed / 2048 changed this frame.
       if (speed << 1 >> 12 != (speed - accel) << 1 >> 12) {
          Game.dirtyFlags |= 16;
       }

       // Past road plus shoulder, a segment with an open edge flag on that side makes the car fall
       // off and wreck; otherwise it is held at the shoulder.
       if (!crashed && lateral >= Game.roadHalfWidth + Game.shoulderWidth) {
          if (Game.openEdges && (Game.segmentFlags[trackPos] & 2) != 0) {
             stunTime = 12288;
             Game.health = 0;
             setState(0);
             Game.fallSide = 1;
          } else {
             lateral = Game.roadHalfWidth + Game.shoulderWidth;
          }
       } else if (!crashed && lateral <= -(Game.roadHalfWidth + Game.shoulderWidth)) {
          if (Game.openEdges && (Game.segmentFlags[trackPos] & 1) != 0) {
             stunTime = 12288;
             Game.health = 0;
             setState(0);
             Game.fallSide = -1;
          } else {
             lateral = -(Game.roadHalfWidth + Game.shoulderWidth);
          }
       }

       if (crashed && Game.fallSide == 0) {
          if (Game.openEdges) {

             if (lateral >= Game.roadHalfWidth) {
                lateral = Game.roadHalfWidth;
             } else if (lateral <= -Game.roadHalfWidth) {
                lateral = -Game.roadHalfWidth;
             }
          }
       }

       // Example: gearSpeeds {0, 50, 100, 150} at speed 120 from gear 1 climbs to 3; at speed 40
       // from gear 3 it drops to 1. Gear stays between 1 and length-1.
       while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear]) {
          gear++;
       }

       while (gear > 1 && speed < gearSpeeds[gear - 1]) {
          gear--;
       }

       if (shownGear != gear) {
          Game.dirtyFlags |= 32;
          Game.gearFlash = 4;
          shownGear = gear;
       }

       if(Game.gearLimiter) {
          if(gear < (limitedGear - 1)) {
             limitedGear = gear;
          }
       }

       if (speed > 0 && airTime == 0) {
          updateDustTimers(frames);
       }

       if (grounded && landed) {
           clearPuffs();
       }

       // A curve run starts on a segment with |curve| of at least 34 and earns a growing bonus
       // each frame by how long it lasts. It ends at a road edge, on |curve| below 11, or on
       // reaching a straight, where a peak above 45 fires event 2.
       if (!driftFlag) {
          if (Math.abs(Game.segmentCurve[trackPos]) >= 34) {
              driftFlag = true;
              Game.curveTimer = 0;
          }
       }
       if (driftFlag) {

          if (driftPeak < Math.abs(Game.segmentCurve[trackPos])) {
              driftPeak = Math.abs(Game.segmentCurve[trackPos]);
          }

          if (Game.curveTimer > 20480)
              Game.curveBonus += 25;
          else if ( Game.curveTimer > 12288)
              Game.curveBonus += 10;
          else if ( Game.curveTimer > 4096)
              Game.curveBonus += 5;

          Game.curveTimer += frames;

          if (edgeSide != 0 || Math.abs(Game.segmentCurve[trackPos]) < 11) {
              driftFlag = false;
              Game.curveTimer = 0;
          }

          if (Game.segmentCurve[prevPos] != 0) {
              if (Game.segmentCurve[trackPos] == 0) {
                  if (driftPeak > 45) {
                      Game.triggerEvent(2, 0);
                  }
                  driftFlag = false;
                  driftPeak = 0;
              }
          }
       }

       if (!grounded && Game.landingDust <= 0) {
           clearPuffs();
       } else {
           int cc8 = (lateral * 10) / Game.roadHalfWidth ;
           int cc9 = Game.roadSurface[trackPos];

           if (cc8 < (-Game.surfaceWidth[trackPos])
                 || cc8 > Game.surfaceWidth[trackPos]) {
              cc9 = Game.vergeSurface[trackPos];
           }

           if (edgeSide != 0) {
              cc9 = Game.edgeTable[Game.segmentEdges[trackPos] * 4 + 3];
           }

           // On surface 4 puffs are only emitted during heavy smoke, hard braking with no steer
           // pose, or skid recovery; elsewhere they are emitted every frame.
           if (cc9 == 4 && grounded) {
              spawnPuff(frames, 2048, 1, smokeTimer > 2867
                    || (steerIndex == 0 && targetSpeed < speed >> 1 ) || Game.skidRecovery != 0);
           } else {
              spawnPuff(frames, 2048, 1, true);
           }
       }

       if (Game.health < Game.player.maxCp / 5
             && ((Game.frameCounter & 7) == 0 || (Game.frameCounter & 7) == 4)) {
          Game.dirtyFlags |= 8;
       }

       // Boost needs a full 6144 meter, keys 11 or 3 and ground contact. Keys 12 or 9 cancel it
       // and empty the meter. It drains by frame time and recharges 30 per frame above speed
       // 136533.
       if ((Game.keys[11] > 0 || Game.keys[3] > 0) && Game.boostMeter == 6144 && airTime == 0) {
          Game.boostActive = true;
       } else if ((Game.keys[12] > 0 || Game.keys[9] > 0) && Game.boostActive) {
          Game.boostActive = false;
          Game.boostMeter = 0;
       }

       if (Game.boostActive) {
          Game.boostMeter -= Game.frameTime;

          if (Game.boostMeter < 0) {
             Game.boostMeter = 0;
             Game.boostActive = false;
          }
       } else {
          if (speed > 136533) {
             Game.boostMeter += 30;

             if (Game.boostMeter > 6144) {
                Game.boostMeter = 6144;
             }
          }
       }

       // slowly repair up to half health
       if (Game.frameCounter % 15 == 0 && Game.health < (maxCp >> 1 ) && !crashed) {
          // Example: maxCp 100, health 30 gives green 255*30/50 = 153 on full red.
          Game.health++;
          Game.healthColor = ((255 * Game.health) / (maxCp >> 1) << 8) | 0xff0000;
       }
    }

    /**
     * Counts the wheel-bob timer (B) twice as fast as the shake timer (A), both doubled off the
     * road. B re-rolls the wheel offsets every 1228 units. A sets a camera shake by speed band:
     * above 10%, 40% and 70% of maxSpeed. Example: 50% gives band 1, a 1228 delay and jitter ±2 on
     * the road.
     */
    final void updateDustTimers(int delta) {
       dustTimerA = dustTimerA - delta;
       dustTimerB = dustTimerB - (delta << 1);

       if (edgeSide != 0) {
          dustTimerA = dustTimerA - delta;
          dustTimerB = dustTimerB - (delta << 1);
       }

       if (dustTimerB <= 0) {
          dustTimerB += 1228;
          dustLeft = MathUtils.random(0, 2);
          dustRight = dustLeft;
       }

       if (dustTimerA <= 0) {
          int pct = speed * 100 / maxSpeed;

          if (pct > 10) {
             int intensity = pct <= 40 ? 0 : (pct <= 70 ? 1 : 2);

             dustTimerA += DUST_TIMES[edgeSide][intensity];

             shakeOffset = MathUtils.random(-DUST_JITTER[intensity], DUST_JITTER[intensity] + 1);
             if (edgeSide != 0) {
                shakeOffset <<= 1;

                // Fully off the road the delay just added is taken away again and the shake is 1.5
                // times larger.
                if (edgeSide == 2) {
                   dustTimerA -= DUST_TIMES[edgeSide][intensity];
                   shakeOffset = shakeOffset * 3 / 2;
                }
             }

             if (Game.slowTimer > 0) {
                dustTimerA /= 3;
             }
          } else {
             shakeOffset = 0;
          }
       }
    }

    /**
     * Empties every puff slot and restarts the ring and its spawn timer.
     */
    static void clearPuffs() {
       for (int idx = 0; idx < 5; idx++) {
          puffLife[idx] = 0;
       }

       puffIndex = puffTimer = 0;
    }

    /**
     * Ages every live puff by frames and, when emitting, adds one puff at the car's screen point
     * every 409 units, overwriting the oldest slot of the five-slot ring.
     */
    final void spawnPuff(int frames, int life, int range, boolean emit) {
        for (int idx = 0; idx < 5; idx++) {
            if (puffLife[idx] > 0) {
                puffLife[idx] -= frames;
            }
        }

        if (emit) {
            if (puffTimer > 0) {
                puffTimer = puffTimer - frames;
            }

            if (puffTimer <= 0) {
                puffLife[puffIndex] = life;
                puffMaxLife[puffIndex] = life;
                puffTimer = 409;
                puffX[puffIndex] = screenX + MathUtils.random(-range, range + 1);
                puffY[puffIndex] = screenY;
                puffIndex = (puffIndex + 1) % 5;
            }
        }
    }

    private int getLeftBound() {
        // The low nibble of the narrowing byte moves the left bound in by whole lanes. Example:
        // nibble 2, lane width 300, half width 1000 gives -400; the high nibble does the same on
        // the right.
        return -Game.roadHalfWidth + (Game.segmentNarrowing[trackPos] & 0xf) * Game.laneWidth;
    }

    private int getRightBound() {
        return Game.roadHalfWidth - ((Game.segmentNarrowing[trackPos] >> 4) & 0xf) * Game.laneWidth;
    }

    /**
     * Recomputes edgeSide and edgeDir from the car's extents against both bounds, testing the
     * right bound last so it wins when both overlap. Time fully off the road is added to
     * offRoadTime until the race ends.
     */
    private void updateEdgeState() {
       
       edgeSide = 0;
       
       int size = sizes[8 + steerIndex];
       int size2 = sizes[8 - steerIndex];
       int left = lateral - size;
       int right = lateral + size2;
       int var = getLeftBound();

       if (left < var) {
          edgeDir = 1;
          edgeSide = right < var ? 2 : 1;
       }

       var = getRightBound();

       if (right > var) {
          edgeDir = 2;
          edgeSide = left > var ? 2 : 1;
       }

       if (edgeSide == 2 && !crashed ) {
          if (Game.raceOver)
             return;
          Game.offRoadTime += Game.frameTime;
       }
    }

    /**
     * Per-frame stun handling. A wreck counts stunTime down. For mode 0 it damps speed and steer
     * and, once settled, respawns the player on the road. An opponent wreck is held below the
     * player's speed and released, re-gridded ahead, once it falls 1024 behind. A stunned but
     * intact car is unfrozen when the countdown ends.
     */
    final void updateWhileCrashed( int frames) throws Exception {
       if (crashed) {
          stunTime = stunTime > frames ? (stunTime - frames) : 0;
          if(mode == 0 ) {
             // Speed and steer each lose min(frames * 3/2, 4096)/4096 of their value per frame.
             speed = speed + ((Math.min(Math.max(frames * 3 >> 1, 0), 4096) * (0 - speed)) >> 12);
             steer = steer + ((Math.min(Math.max(frames * 3 >> 1, 0), 4096) * (0 - steer)) >> 12);

             // once the wreck has settled, put the player back on the road
             if(speed < 11377 && Math.abs(steer) < 50 && airTime == 0 && stunTime == 0 && !Game.raceOver) {
                // The respawn restores full health and ends any slow effect. It skips forward past
                // segments whose object words have type 5, then resets headings and camera and
                // clears the effect.
                if(Game.health <= 0 ) {
                   Game.health = Game.player.maxCp ;
                }
                if( Game.slowTimer > 0 ) {
                   Game.slowTimer = 0;
                   Game.boostMeter = 0;
                   Game.boostActive = false;
                }
                Game.player.placeOnTrack(Game.player.trackSection, Game.player.trackPos, Game.player.offset, 0);
                Game.healthColor = 65280;
                Game.healthBlink = 0;
                while((Game.segmentObjects[(Game.player.trackPos * 2) + 0] & 0xf000) >> 13 == 5 || (Game.segmentObjects[(Game.player.trackPos * 2) + 1]  & 0xf000) >> 13 == 5 ) {
                   Game.player.advanceOnTrack(1024);
                }
                Game.heading = Game.smoothHeading = Game.steerHold = 0;
                Game.cameraLateral = Game.player.lateral;
                Game.player.frozen = false;
                Game.player.crashed = false;
                Game.cameraTilt = 0;
                Game.player.stunTime = 0;
                clearEffect();
                Game.onRespawn();
                Game.dirtyFlags = -1;
                return;
             }

             if(Game.raceOver) {
                Game.dirtyFlags = -1;
                return;
             }
          }
           else if(!Game.raceOver) {
              // An opponent wreck never runs faster than 28/32 of the player's speed minus 5688,
              // and stops dead at 0.
              int cap = ((28 * Game.player.speed) >> 5) - 5688;
              if(cap < speed ) {
                 speed = cap;
              }
              if(speed <= 0 ) {
                 steer = speed = 0;
              }
              if(distanceTo(Game.player) < -1024 ) {
                 crashed = frozen = false;
                 if(mode == 1 ) {
                    stepToGrid(true, true);
                 }
              }
           }

       } else if(stunTime > 0 ) {
           stunTime -= frames ;
           if(stunTime <= 0 ) {
              frozen = false;
           }
       }
    }

}
