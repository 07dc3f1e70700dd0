/*
 * Runs the per-frame driving model and its heads-up display. update() turns elapsed system time
 * into scaled model time, then either plays the respawn animation or reads the keys, integrates
 * engine and sideways forces into a velocity, turns and flips the car, clamps it at the road
 * edges, and checks the time limit and the checkpoints. render() counts frames to set timeScale,
 * then draws the progress bar, speed needle, gear bar, score, time left and the current event
 * message. All state is static and shared with GameScene, GameSettings and MenuScreen. The
 * constructor has to run before physics so gearSpeeds holds each gear's terminal speed, and
 * reset() starts each run in respawn mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;

public final class GameClock {

    /**
     * Bit mask of unlocked cars. Finishing the twelfth stage sets bit difficulty + 1, so
     * difficulty 0 sets the value 2.
     */
    public static byte unlockedMask = 1;

    // Player stuff
    public static int stage = -1;
    /**
     * Points for the current stage. reset() clears it, and passCheckpoint adds it to totalScore
     * when the stage is finished.
     */
    public static int score = 0;
    public static int totalScore = 0;
    /**
     * While true, render counts frames until currentTime reaches endTime, then fixes timeScale
     * once.
     */
    public static boolean calibrating = true;
    /**
     * Divisor applied to elapsed real milliseconds in updateModelTime, so values above 1 slow the
     * model down.
     */
    public static float timeScale = 1.0f;
    public static int calibrationFrames = 0;
    /**
     * Text id of the message that showMessage draws, with -1 meaning none.
     */
    public static short event = -1;

    /**
     * Animation counter for the event message: setEvent sets it to 7 and showMessage lowers it by
     * one per frame, down to -7.
     */
    public static int timeEvent = 0;
    /**
     * Clip rectangle as x, y, width, height, passed to the text-drawing calls. It is filled by the
     * constructor.
     */
    public static int[] clip;
    /**
     * Model milliseconds left. updateModelTime subtracts modelTime each frame. reset() gives
     * 45000, and each checkpoint that is not the last gives 30000.
     */
    public static int timeOut = 3000;
    public static int checkpoint = 0;
    /**
     * Distance marks on the way through a stage. reset() sets checkpoint to 1, so the first
     * checkpoint is at 200, and passing the last one (1000) ends the stage.
     */
    public static int[] checkpoints = new int[]{10, 200, 400, 700, 1000};
    /**
     * Forward distance in the stage, summed from modelTimeDistance. It is compared against
     * checkpoints and scaled for the progress bar.
     */
    public static float distance = 0;

    public static float currentSpeed = 0;
    /**
     * Forward (Z) velocity component. currentDeltaX is the sideways component, and currentSpeed is
     * the length of the two.
     */
    public static float currentDeltaZ = 0;
    public static float currentDeltaX = 0;
    /**
     * Length of the engine and lateral force vector. handleInput uses it as the sideways push
     * while a steering key is held.
     */
    public static float totalForce = 0;
    /**
     * While this is nonzero, steering keys give no lateral force, a wall contact triggers a
     * respawn, and update yaws the car by this many degrees each frame.
     */
    public static float wheelSteer = 0;
    public static float engineForce = 0;
    public static float lateralForce = 0;
    /**
     * carHalfWidth and carLength are taken from the first pair, indices 0 and 1.
     */
    public static float[] carSizes = new float[]{0.31f, 1.32f, 0.32f, 1.56f, 0.35f, 1.46f, 0.37f, 1.7f};

    /**
     * System time of the last update. A value of 0 makes the next update start with no elapsed
     * time. It also serves as "now" for the redline, top-speed and overtake timers.
     */
    public static long prevUpdTime = 0;
    /**
     * Top engine force for gears 1 to 5. Index 0 is the lower bound of gear 1, so gear g works in
     * the range gearForces[g-1]..gearForces[g].
     */
    public static final int[] gearForces = new int[]{0, 160, 300, 400, 480, 540};
    /**
     * Terminal speed for each gear, filled by the constructor. Index 0 stays 0.
     */
    public static float[] gearSpeeds = new float[6];
    public static int gear = 1;
    public static int mass = 100;
    public static float dragCoefficient = 0.4257f;
    public static float rollingResistance = 12.8f;
    public static float wallResistance = 112.8f;
    public static float carLength = carSizes[1];
    public static float carHalfWidth = carSizes[0];
    /**
     * Used both to scale how far the car pokes sideways when it is angled and as the width of the
     * band near the edge where the wall check runs.
     */
    public static float carHalfDiagonal = 0.72917765f;
    /**
     * Linear drag term in updatePhysics. It is rollingResistance on the open road and
     * wallResistance while touching a wall.
     */
    public static float resistance;

    public static boolean[] keys;

    public static float carX;
    public static float carZ;
    public static float carY;

    /**
     * Time at which the top-speed bonus fires. A value of 0 means the timer is not armed.
     */
    public static long topSpeedTime = 0;
    /**
     * Time at which staying at a gear's top force stalls the engine. A value of 0 means not armed.
     */
    public static long redlineTime = 0;
    public static long lastOvertakeTime = 0;

    /**
     * Gates the whole heads-up display in render.
     */
    public static boolean displayTrackInfo = true;
    /**
     * Scaled milliseconds for the current frame, set by updateModelTime.
     */
    public static float modelTime;

    /**
     * While true, update only runs updateRespawn and skips input and physics.
     */
    public static boolean respawn = false;
    /**
     * False during the lift phase of a respawn and true during the lowering phase.
     */
    public static boolean RespawningEnd = false;

    /**
     * stepFactor is modelTime/100 and stepDivisor is gear*8. Both are set in updatePhysics and
     * reused by keepOnTrack later in the same frame.
     */
    private static float stepFactor;
    private static int stepDivisor;
    /**
     * Forward distance covered this frame. update adds it to distance and returns it.
     */
    private static float modelTimeDistance;
    private static long currentTime = System.currentTimeMillis();

    /**
     * render stops calibrating once currentTime reaches this value.
     */
    public static long endTime;
    public static boolean paused = false;
    public static int counter;
    /**
     * Speed floors for downshifting: below gearMinSpeeds[i], a gear above i+1 drops to gear i+1.
     * An upshift into gear g also raises forward speed to at least gearMinSpeeds[g-2].
     */
    public static final float[] gearMinSpeeds = new float[]{0.3f, 3.0f, 8.0f, 15.0f};

    /**
     * Scales points by difficulty (x1.5 at 1, x2 at 2), then adds a small bonus that grows with
     * elapsed time.
     */
    public static void addScore(int points) {
        int scaled = points;
        if (GameSettings.difficulty == 1) {
            // Integer arithmetic rounds down, so 5 points become 7.
            scaled = points * 3 / 2;
        } else if (GameSettings.difficulty == 2) {
            scaled = points * 2;
        }
        // the bonus grows with the time elapsed since a fixed date
        long elapsed = System.currentTimeMillis() - 1230760865281L;
        // elapsed / 1000000000 is long division, so the bonus grows in whole steps. With 150
        // scaled points and a step count of 2, the result is 150 + 150*2/200 = 151.5, truncated to
        // 151.
        score += (int) (scaled + (double) scaled * (elapsed / 1000000000L) / 200.0);
    }

    // Pushes the car back inside the road edges and slows it down on contact
    private static final void keepOnTrack() {
        // How far the car's diagonal reaches sideways at its current heading. With deltaX 1 and
        // speed 2, this gives 0.729/2 ≈ 0.365.
        float offset = AssetUtil.absValue(currentDeltaX * carHalfDiagonal / currentSpeed);
        boolean hitWall = true;
        // Right wall. The car is pulled in so its edge sits at 2.8; with the offset above, carX
        // becomes 2.435.
        if (carX > 0.0f && offset + carX > 2.8) {
            carX = 2.8f - offset;
            // Chooses which rear corner gets the sparks, from the direction of sideways motion.
            int side = currentDeltaX > 0.0f ? 1 : -1;
            GameScene.spawnParticlesRotated(carHalfWidth, (-carLength / 2.0f + 0.2f) * side,
                    -currentDeltaX / currentSpeed, currentDeltaZ / currentSpeed);
            GameScene.carGroup.setTranslation(carX, carY, carZ);
            // Raises the drag term in updatePhysics while the car rubs the wall. It is put back to
            // rollingResistance once the car is clear.
            resistance = wallResistance;

            // Takes off twice the step updatePhysics adds, so engine force falls while the car
            // rubs the wall. It is held at no less than 5.
            engineForce -= (gearForces[gear] - engineForce) * stepFactor * 2.0f / stepDivisor;
            if (engineForce <= 5.0f) {
                engineForce = 5.0f;
            }
        } else if (carX < 0.0f && -offset + carX < -2.8) {
            carX = -2.8f + offset;
            int side = currentDeltaX > 0.0f ? -1 : 1;
            GameScene.spawnParticlesRotated(-carHalfWidth, (-carLength / 2.0f + 0.2f) * side,
                    -currentDeltaX / currentSpeed, currentDeltaZ / currentSpeed);
            GameScene.carGroup.setTranslation(carX, carY, carZ);
            resistance = wallResistance;

            engineForce -= (gearForces[gear] - engineForce) * stepFactor * 2.0f / stepDivisor;
            if (engineForce <= 5.0f) {
                engineForce = 5.0f;
            }
        } else {
            hitWall = false;
            resistance = rollingResistance;
        }
        // Touching a wall while wheelSteer is nonzero starts a respawn instead of letting the car
        // slide along it.
        if (hitWall && !AssetUtil.isZero(wheelSteer)) {
            beginRespawn();
            RespawningEnd = false;
            GameScene.spawnSprites(-1, 1);
        }
    }

    // Lifts the car away, puts it back on its start lane and lowers it again
    private static final strictfp float updateRespawn() {
        // Lift phase: the car rises by modelTime/300 each frame. Once above 2, the whole motion
        // state is cleared and the car is placed at the start lane.
        if (!RespawningEnd) {
            carZ += modelTime / 300.0f;
            GameScene.carGroup.setTranslation(carX, carY, carZ);
            if (carZ > 2.0f) {
                currentSpeed = 0.0f;
                currentDeltaZ = 0.0f;
                currentDeltaX = 0.0f;
                totalForce = 0.0f;
                engineForce = 0.0f;
                lateralForce = 0.0f;
                gear = 1;
                RespawningEnd = true;
                // Start lane for the current layout, picked from the odd entries of laneOffsets.
                carX = LayoutTable.laneOffsets[1 + GameSettings.trackLayout * 2];
                carZ = 2.0f;
                carY = 0.0f;
                wheelSteer = 0.0f;
                GameScene.carGroup.setTranslation(carX, carY, carZ);
                GameScene.carGroup.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                GameScene.transformCache.setIdentity();
                GameScene.carGroup.setTransform(GameScene.transformCache);
                float[] translation = new float[3];
                GameScene.camera.getTranslation(translation);
                // The camera follows the car sideways at half of carX, keeping its height and
                // depth.
                GameScene.camera.setTranslation(carX / 2.0f, translation[1], translation[2]);

                GameScene.stopSprites(-1);

                ((Mesh) GameScene.carGroup.getChild(0)).setAppearance(0, GameScene.appearancePool[1]);
                GameScene.setChildEnabled(GameScene.carGroup, 0, true);
                GameScene.setChildEnabled(GameScene.carGroup, 3, false);
                GameScene.setChildEnabled(GameScene.carGroup, 1, true);
                GameScene.setChildEnabled(GameScene.carGroup, 2, GameSettings.nightMode);
                GameScene.setChildEnabled(GameScene.carGroup, 4, GameSettings.nightMode);
                GameSettings.flipping = false;
            }
        } else {
            // Lowering phase: the car comes down until carZ reaches 0, which ends the respawn.
            carZ -= modelTime / 300.0f;
            if (carZ <= 0.0f) {
                carZ = 0.0f;
                respawn = false;
                GameSettings.flipping = false;
            }
            GameScene.carGroup.setTranslation(carX, carY, carZ);
        }
        // Returns the vertical step, not a forward distance.
        return modelTime / 300.0f;
    }

    private static final void passCheckpoint() {
        // The base 100 plus one point per 100 ms left, both scaled by addScore. With 12000 ms
        // left, the extra is 120 before scaling.
        addScore(100);
        addScore(timeOut / 100);
        checkpoint++;

        // Not the last checkpoint: the message depends on whether more than a second was left, and
        // the clock is refilled to 30000.
        if (checkpoint < checkpoints.length) {
            if (timeOut > 1000) {
                setEvent((short) 48);
            } else {
                setEvent((short) 54);
            }
            timeOut = 30000;
            SoundPlayer.play(4);
            return;
        }

        // Last checkpoint passed: the game returns to menu state 9, the stage score is banked and
        // the level advances.
        GameSettings.state = 0;
        MenuScreen.state = 9;
        MenuScreen.continueGame = false;
        totalScore += score;
        GameSettings.level++;
        stage = GameSettings.level - 1;

        // The result text is built by appending each piece at the end of messageText: stage number
        // out of 12, stage score, total score, then a closing line.
        AssetUtil.messageText = AssetUtil.getText(32);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                AssetUtil.toText("" + (stage + 1) + "/12"),
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                new byte[]{-2},
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                AssetUtil.getText(37),
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                AssetUtil.numberText(score),
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                new byte[]{-2},
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                AssetUtil.getText(38),
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                AssetUtil.numberText(totalScore),
                AssetUtil.messageText.length, 0, 1);
        AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                new byte[]{-2},
                AssetUtil.messageText.length, 0, 1);

        // stage 11 is the twelfth stage. Finishing it wraps stage to -1 and sets unlock bit
        // difficulty + 1.
        if (stage < 11) {
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                    AssetUtil.getText(31),
                    AssetUtil.messageText.length, 0, 1);
        } else {
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                    AssetUtil.getText(44),
                    AssetUtil.messageText.length, 0, 1);
            stage = -1;
            unlockedMask |= (1 << GameSettings.difficulty + 1);
        }

        // Wraps the text to 90% of the screen width. reset() then prepares the car for the next
        // stage.
        AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, (GameSettings.screenWidth * 9) / 10);
        AssetUtil.resetMessage();
        reset();
        SoundPlayer.play(1);
    }

    /**
     * Each frame, this rotates the car 10 degrees about X and moves it back 0.1. From angle 0, it
     * rises for 17 frames (angles 10 to 170), then sinks, and stops once the angle passes 360 on
     * the 37th frame.
     */
    private static final void updateFlip() {
        if (GameSettings.flipping) {
            GameScene.carGroup.postRotate(-10.0f, 1.0f, 0.0f, 0.0f);
            GameSettings.flipAngle += 10;

            carY += GameSettings.flipAngle < 180 ? 0.1f : -0.1f;

            carZ -= 0.1f;
            GameScene.carGroup.setTranslation(carX, carY, carZ);
            if (GameSettings.flipAngle > 360) {
                GameSettings.flipping = false;
            }
        } else if (GameSettings.flipAngle > 0) {
            GameSettings.flipAngle = 0;

            currentSpeed = 0.0f;
            currentDeltaZ = 0.0f;
            currentDeltaX = 0.0f;
            totalForce = 0.0f;
            engineForce = 0.0f;
            lateralForce = 0.0f;
            gear = 1;

            beginRespawn();
            RespawningEnd = false;
        }
    }

    private static final void handleInput() {
        // Right pushes toward negative X and left toward positive X, using the current total force
        // as the strength.
        if (GameSettings.keys[GameSettings.keyRight] && AssetUtil.isZero(wheelSteer)) {
            lateralForce = -totalForce;
        } else if (GameSettings.keys[GameSettings.keyLeft] && AssetUtil.isZero(wheelSteer)) {
            lateralForce = totalForce;
        } else {
            lateralForce = 0.0f;
        }

        if (GameSettings.keys[GameSettings.keyShift] || GameSettings.keys[GameSettings.keyFire]) {
            // Both keys are cleared so one press shifts once rather than on every frame it is
            // held.
            GameSettings.keys[GameSettings.keyShift] = false;
            GameSettings.keys[GameSettings.keyFire] = false;

            // An upshift needs engineForce to be at least 40% into the current gear's range. In gear
            // 1 that is 64 of 0..160. A shift pressed too early drops engineForce to 0.
            if (engineForce >= gearForces[gear - 1] + (gearForces[gear] - gearForces[gear - 1]) * 8 / 20) {
                // Gear 5 is the highest gear, and a valid press in it does nothing.
                if (gear < gearForces.length - 1) {
                    gear++;
                    // Engine force starts at the bottom of the new gear's range.
                    engineForce = gearForces[gear - 1];

                    float previousDeltaZ = currentDeltaZ;
                    currentDeltaZ = Math.max(gearMinSpeeds[gear - 2], currentDeltaZ);
                    // Scales sideways speed by the same factor as forward speed, so the heading is
                    // kept.
                    currentDeltaX = currentDeltaZ * currentDeltaX / previousDeltaZ;
                }
            } else {
                engineForce = 0;
            }
        }
    }

    private static void updatePhysics() {
        // Computed before the clamp below, so it can briefly exceed the gear's top force.
        totalForce = (float) Math.sqrt((engineForce * engineForce) + (lateralForce * lateralForce));

        engineForce = Math.min(gearForces[gear], engineForce);

        // staying at the gear's top speed for too long stalls the engine
        if (AssetUtil.isZero(engineForce - gearForces[gear]) && gear < gearForces.length - 1) {
            if (redlineTime == 0) {
                // Only 10 ms of grace, so the next update that finds the force still at the gear's
                // top in gears 1 to 4 stalls the engine with message 56.
                redlineTime = prevUpdTime + 10;
            }
        } else {
            redlineTime = 0;
        }

        if (prevUpdTime > redlineTime && redlineTime != 0) {
            engineForce = 0;
            totalForce = 0;
            setEvent((short) 56);
            redlineTime = 0;
        }

        // The bonus needs speed above 95% of gear 5's terminal speed (about 22.4 of 23.6) and
        // total force above 486 (90% of 540). If both hold for 6000 ms, the player gets 30 points
        // and message 55.
        if (gear == 5) {
            if ((currentSpeed - gearSpeeds[gearSpeeds.length - 1] * 19.0f / 20.0f)
                    > 0.0f && (totalForce - gearForces[gearSpeeds.length - 1] * 9 / 10) > 0.0f) {
                if (topSpeedTime == 0) {
                    topSpeedTime = prevUpdTime + 6000;
                }
            } else {
                topSpeedTime = 0;
            }

            if (prevUpdTime > topSpeedTime && topSpeedTime != 0) {
                addScore(30);
                setEvent((short) 55);
                topSpeedTime = 0;
            }
        }

        // Engine force approaches the gear's top by stepFactor/stepDivisor of the gap. In gear 1
        // with modelTime 20 and force 0, that is 160*0.2/8 = 4.
        stepFactor = modelTime / 100.0f;
        stepDivisor = gear * 8;
        if (gear < gearForces.length) {
            engineForce += (gearForces[gear] - engineForce) * stepFactor / stepDivisor;
        }

        // Braking cuts engine force and forward speed by a gear-sized step, neither going below 0.
        if (GameSettings.keys[GameSettings.keyDown]) {
            engineForce -= gearForces[gear] * stepFactor / stepDivisor;
            currentDeltaZ -= gearSpeeds[gear] * stepFactor / stepDivisor;
            if (currentDeltaZ < 0.0f) {
                currentDeltaZ = 0.0f;
            }

            if (engineForce < 0) {
                engineForce = 0;
            }
        }

        // engine force minus air and rolling drag, divided by the mass
        float accelZ = (engineForce - dragCoefficient * currentDeltaZ * currentSpeed - resistance * currentDeltaZ) / mass;
        float accelX = (lateralForce - dragCoefficient * currentDeltaX * currentSpeed - resistance * currentDeltaX) / mass;

        // modelTime is in milliseconds, so dividing by 1000 turns acceleration into a change of
        // velocity per second.
        currentDeltaZ += modelTime * accelZ / 1000.0f;
        currentDeltaX += modelTime * accelX / 1000.0f;
        currentSpeed = (float) Math.sqrt((currentDeltaZ * currentDeltaZ) + (currentDeltaX * currentDeltaX));

        modelTimeDistance = modelTime * currentDeltaZ / 1000.0f;
        float dx = modelTime * currentDeltaX / 1000.0f;

        // The first matching branch wins, so a big speed loss jumps straight to the lowest fitting
        // gear. engineForce is set inside that gear's range.
        if (currentSpeed < gearMinSpeeds[0] && gear > 1) {
            gear = 1;
            engineForce = 70.0f;
        } else if (currentSpeed < gearMinSpeeds[1] && gear > 2) {
            gear = 2;
            engineForce = 220.0f;
        } else if (currentSpeed < gearMinSpeeds[2] && gear > 3) {
            gear = 3;
            engineForce = 340.0f;
        } else if (currentSpeed < gearMinSpeeds[3] && gear > 4) {
            gear = 4;
            engineForce = 440.0f;
        }

        // Only sideways motion moves the car node. Forward motion is reported through
        // modelTimeDistance.
        carX += dx;
        GameScene.carGroup.translate(dx, 0, 0);
        float[] translation = new float[3];
        GameScene.camera.getTranslation(translation);
        GameScene.camera.setTranslation(carX / 2.0f, translation[1], translation[2]);
    }

    // Turns the car model along its direction of travel
    private static final void updateOrientation() {
        // Skipped at zero speed to avoid dividing by zero. Otherwise the yaw is set from the
        // heading's sine and cosine.
        if (!AssetUtil.isZero(currentSpeed)) {
            float sinv = currentDeltaX / currentSpeed;
            float cosv = currentDeltaZ / currentSpeed;

            // Only the four Y-rotation entries are written. The other entries keep what
            // LayoutTable holds.
            LayoutTable.rotationMatrix[0] = cosv;
            LayoutTable.rotationMatrix[2] = -sinv;
            LayoutTable.rotationMatrix[8] = sinv;
            LayoutTable.rotationMatrix[10] = cosv;
            GameScene.transformCache.set(LayoutTable.rotationMatrix);

            GameScene.carGroup.setTransform(GameScene.transformCache);
        }
    }

    public GameClock() {
        gearSpeeds[0] = 0.0f;
        for (int i = 1; i < gearForces.length; i++) {
            // Positive root of dragCoefficient*v^2 + rollingResistance*v = force, the speed where
            // drag equals engine force. For gear 5 (540) this is about 23.6.
            gearSpeeds[i] = (float) ((-rollingResistance + Math.sqrt((rollingResistance * rollingResistance) - 4.0f * dragCoefficient * (-gearForces[i]))) / 2 / dragCoefficient);
        }
        clip = new int[]{0, 0, GameSettings.screenWidth, GameSettings.screenHeight};
    }

    public static void render(Graphics graphics) {
        graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        currentTime = System.currentTimeMillis();

        // After calibration, frameFactor is 5 divided by the frames counted. With gear 5 at about
        // 23.6 and 50 frames, 0.1*23.6 = 2.36, so timeScale becomes about 1.57. With 100 frames,
        // it stays 1.
        if (calibrating) {
            if (currentTime < endTime) {
                calibrationFrames += 1;
            } else {
                calibrating = false;
                float frameFactor = 5.0f / calibrationFrames;
                if (gearSpeeds[gearSpeeds.length - 1] * (frameFactor) < 1.5f) {
                    timeScale = 1.0f;

                } else {
                    // timeScale stays 1 unless top-gear terminal speed times 5/frames reaches 1.5.
                    // Above that it grows in proportion and slows model time.
                    timeScale = frameFactor * gearSpeeds[gearSpeeds.length - 1] / 1.5f;
                }
            }
        }

        if (displayTrackInfo) {

            // Position on a 100-pixel bar. A distance of 500 out of 1000 draws the marker 50
            // pixels up.
            int distY = (int) (100 * distance / checkpoints[checkpoints.length - 1]);
            graphics.setColor(0xffffff);
            graphics.drawLine(12, GameSettings.screenHeight - 10, 12, GameSettings.screenHeight - 110);

            graphics.drawImage(MenuScreen.images[9], 12, GameSettings.screenHeight - 10 - distY, 20);

            for (int i = 0; i < checkpoints.length; i++) {
                // Tick heights for 10, 200, 400, 700 and 1000 are 1, 20, 40, 70 and 100.
                int tickY = (100 * checkpoints[i]) / checkpoints[checkpoints.length - 1];
                graphics.drawLine(13, GameSettings.screenHeight - 10 - tickY, 16, GameSettings.screenHeight - 10 - tickY);
            }

            graphics.drawImage(MenuScreen.images[7], 0, 0, 0);
            // Speed is converted to km/h, times 3, and the needle turns 0.6 degrees per km/h.
            // Speed 10 gives 108 km/h and a 64.8 degree needle of length 16 from (24,24). It
            // starts pointing left and rises as the angle grows.
            float speedKmh = currentSpeed * 3.6f * 3.0f;
            float speed_angle = speedKmh * 18.0f / 30.0f;
            int speedy = 24 - (int) (16.0 * Math.sin(Math.toRadians(speed_angle)));
            int speedx = 24 - (int) (16.0 * Math.cos(Math.toRadians(-speed_angle)));

            graphics.setColor(0xffffff);
            graphics.drawLine(24, 24, speedx, speedy);

            // How far engine force is through the current gear's range, on a 0 to 20 scale. In
            // gear 2 with force 230, this is 70*20/140 = 10.
            int fill = (int) ((engineForce - gearForces[gear - 1]) * 20 / (gearForces[gear] - gearForces[gear - 1]));
            fill = Math.max(0, fill);

            graphics.setColor(0);
            // Black covers the part of the gear bar that is not yet filled.
            graphics.fillRect(7 + fill, 36, 20 - fill, 9);

            AssetUtil.drawText(graphics, AssetUtil.numberText(gear), 35, 40, 5, clip, AssetUtil.language);

            // On difficulty 0 a shift hint shows past 45% of the gear's range, slightly above the
            // 40% an upshift needs. In gear 1 that is above 72.
            if (GameSettings.difficulty == 0 && gear < gearForces.length - 1) {
                if (engineForce > gearForces[gear - 1] + ((gearForces[gear] - gearForces[gear - 1]) * 9) / 20) {

                    graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                    graphics.drawImage(MenuScreen.images[8], 10, 50, 20);

                }
            }

            graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            // The score is right-aligned. drawNumber returns its width so the symbol can be placed
            // just left of it.
            int numberWidth = AssetUtil.drawNumber(graphics, score, GameSettings.screenWidth - 10, 10);
            AssetUtil.drawChar(graphics, 107, GameSettings.screenWidth - 15 - numberWidth, 10, 2, clip);

            // Remaining time shown in whole seconds.
            numberWidth = AssetUtil.drawNumber(graphics, timeOut / 1000, GameSettings.screenWidth - 10, 30);
            graphics.drawImage(MenuScreen.images[6], GameSettings.screenWidth - 15 - numberWidth, 27, 24);
        }

        if (paused) {
            AssetUtil.drawTextById(graphics, 7, 2, GameSettings.screenHeight, 8, clip);
            AssetUtil.drawTextById(graphics, 8, GameSettings.screenWidth - 2, GameSettings.screenHeight, 10, clip);
        } else {
            AssetUtil.drawTextById(graphics, 9, GameSettings.screenWidth - 2, GameSettings.screenHeight, 10, clip);
        }
        if (!paused) {
            showMessage(graphics);
        }
    }

    public static strictfp float update() {
        updateModelTime();

        // Sprites are updated while an effect runs or any of the three sprite sources is above -2.
        if (GameScene.effectActive || GameScene.spriteSource[0] > -2 || GameScene.spriteSource[1] > -2 || GameScene.spriteSource[2] > -2) {
            GameScene.updateSprites();
        }

        // While respawning, input, physics and checkpoint checks are all skipped.
        if (respawn) {
            return updateRespawn();
        }

        handleInput();
        updatePhysics();
        updateOrientation();
        // Order matters: physics sets stepFactor and stepDivisor before keepOnTrack below uses
        // them.
        updateFlip();

        distance += modelTimeDistance;

        // The wall check only runs within carHalfDiagonal of the outer 3.0 limit. Everywhere else the
        // drag is normal.
        if (Math.abs(carX) > 3.0f - carHalfDiagonal) {
            keepOnTrack();
        } else {
            resistance = rollingResistance;
        }

        // Time ran out: the game returns to menu state 9 with a failure text, and reset() prepares
        // a new run.
        if (timeOut < 0 && !GameSettings.noTimeLimit) {
            GameSettings.state = 0;
            MenuScreen.state = 9;
            AssetUtil.messageText = AssetUtil.getText(33);

            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                    new byte[]{-2},
                    AssetUtil.messageText.length, 0, 1);

            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText,
                    AssetUtil.getText(31),
                    AssetUtil.messageText.length, 0, 1);

            AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, (GameSettings.screenWidth * 9) / 10);
            reset();

            SoundPlayer.play(2);
        }

        if (!AssetUtil.isZero(wheelSteer) && !AssetUtil.isZero(currentSpeed)) {
            GameScene.carGroup.postRotate(wheelSteer, 0.0f, 1.0f, 0.0f);
        }

        // checkpoint indexes the next checkpoint. passCheckpoint moves it on, or reset() restarts it
        // at 1.
        if (distance > checkpoints[checkpoint]) {
            passCheckpoint();
        }
        return modelTimeDistance;
    }

    private static final void updateModelTime() {
        long newTime = System.currentTimeMillis();
        // Right after reset(), this makes the first frame's elapsed time zero, so modelTime is
        // 1/timeScale.
        if (prevUpdTime == 0) {
            prevUpdTime = newTime;
        }
        // The +1 keeps modelTime above zero even when no time has passed. timeScale stretches real
        // ms into slower model time.
        modelTime = (newTime - prevUpdTime + 1) / timeScale;

        prevUpdTime = newTime;

        // Truncated to an int each frame, so fractions of a model millisecond are lost from the
        // clock.
        timeOut = (int) (timeOut - modelTime);
    }

    public static final void reset() {
        event = -1;
        distance = 0.0f;
        score = 0;
        currentSpeed = 0.0f;
        currentDeltaZ = 0.0f;
        currentDeltaX = 0.0f;
        totalForce = 0.0f;
        wheelSteer = 0.0f;
        engineForce = 0.0f;
        lateralForce = 0.0f;
        prevUpdTime = 0;
        gear = 1;
        // Starts at 1 because the first entry of checkpoints (10) is never used as a target.
        checkpoint = 1;
        timeOut = 45000;
        carX = LayoutTable.laneOffsets[1 + GameSettings.trackLayout * 2];
        carZ = 0.0f;
        carY = 0.0f;

        GameScene.carGroup.setTranslation(carX, carY, carZ);
        GameScene.carGroup.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
        GameScene.transformCache.setIdentity();
        GameScene.carGroup.setTransform(GameScene.transformCache);

        GameScene.setChildEnabled(GameScene.carGroup, 0, true);
        GameScene.setChildEnabled(GameScene.carGroup, 3, false);
        GameScene.setChildEnabled(GameScene.carGroup, 1, true);
        GameScene.setChildEnabled(GameScene.carGroup, 2, GameSettings.nightMode);
        GameScene.setChildEnabled(GameScene.carGroup, 4, GameSettings.nightMode);
        GameSettings.flipping = false;
        GameSettings.flipAngle = 0;

        GameScene.stopSprites(-1);

        for (int i = 0; i < GameConstants.carCount; i++) {
            GameScene.stopSprites(i);
        }

        // Marker removal is wrapped so that a failure here does not stop the reset. Any exception
        // is ignored.
        try {
            if (GameScene.markerMeshes[0] != null) {

                GameScene.sectionGroups[0].removeChild(GameScene.markerMeshes[0]);

                GameScene.sectionGroups[1].removeChild(GameScene.markerMeshes[0]);
                GameScene.sectionGroups[2].removeChild(GameScene.markerMeshes[0]);
            }

        } catch (Exception e) {

        }

        // The run begins with the respawn lift-and-lower sequence rather than with direct control.
        respawn = true;
        RespawningEnd = false;
    }

    public static final void setEvent(short type) {
        event = type;
        // Starts the 15-frame message animation that showMessage plays from 7 down to -7.
        timeEvent = 7;
        // Event 49 is turned into 51 if the previous one came less than 1500 ms earlier. Either
        // way its time is recorded.
        if (type == 49) {
            // a second event within 1.5 seconds is shown as a combo
            if (prevUpdTime < lastOvertakeTime + 1500) {
                event = 51;
            }
            lastOvertakeTime = prevUpdTime;
        }

        // Event 56 is shown as wrapped text, so its text and line breaks are prepared here.
        if (type == 56) {
            AssetUtil.messageText = AssetUtil.getText(type);
            AssetUtil.messageLines = AssetUtil.wrapTextId(type, (GameSettings.screenWidth * 9) / 10);
        }
    }

    private static void showMessage(Graphics g) {
        if (event != -1) {
            if (event != 56) {
                byte[] ev_msg = AssetUtil.getText(event);
                int halfWidth = AssetUtil.textWidth(ev_msg, 0, ev_msg.length) / 2;
                int wsum = 0;

                // While |timeEvent| is under 4, the message is drawn steady and centred.
                if (Math.abs(timeEvent) < 4) {
                    AssetUtil.drawTextById(g, event, GameSettings.screenWidth / 2 - halfWidth, GameSettings.screenHeight / 2, 4, clip);
                } else {
                    // letters spread apart while the message fades in and out
                    for (int i = 0; i < ev_msg.length; i++) {
                        // Each letter gets |timeEvent|-3 extra pixels of spacing, and the start
                        // moves left by half the total extra so the word stays centred. At
                        // timeEvent 7, letters are 4 pixels further apart.
                        int shift = halfWidth + (ev_msg.length - 1) * (Math.abs(timeEvent) - 3) / 2;
                        wsum += AssetUtil.drawChar(g, ev_msg[i], GameSettings.screenWidth / 2 - shift + wsum + i * (Math.abs(timeEvent) - 3), GameSettings.screenHeight / 2, 4, clip);
                    }
                }
            } else {
                g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                AssetUtil.messageScroll = AssetUtil.drawWrapped(g, AssetUtil.messageText, AssetUtil.messageLines, AssetUtil.messageScroll, new int[]{0, 0, GameSettings.screenWidth, GameSettings.screenHeight}, 5, 0, 0);
            }
            timeEvent--;
            // The message stays for timeEvent 7 through -7, then clears when the counter reaches
            // -8.
            if (timeEvent < -7) {
                event = -1;
            }
        }
    }

    /**
     * updateFlip animates from here, and the flip ends in a respawn.
     */
    public static final void startRotation() {
        GameSettings.flipping = true;
        GameScene.setChildEnabled(GameScene.carGroup, 4, false);

        ((Mesh) GameScene.carGroup.getChild(0)).setAppearance(0, GameScene.cloneAppearance);
    }

    /**
     * Hides child 0 and shows child 3. update then runs updateRespawn each frame until the car is
     * back down.
     */
    public static final void beginRespawn() {
        respawn = true;

        GameScene.setChildEnabled(GameScene.carGroup, 0, false);
        GameScene.setChildEnabled(GameScene.carGroup, 3, true);
        GameScene.setChildEnabled(GameScene.carGroup, 2, false);
        GameScene.setChildEnabled(GameScene.carGroup, 4, false);
    }
}
