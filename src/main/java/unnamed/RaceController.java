/*
 * Simulates the player's car one frame at a time and draws its dashboard. update() turns elapsed
 * time into a scaled delta, then either plays the respawn drive-in or runs, in order, steering,
 * engine and drag physics, heading, the flip animation, wall collision, the timeout check and the
 * checkpoint check, and returns the forward distance moved. render() draws the gauge, speedometer,
 * rev bar, score, timer and pop-up messages from the same static fields. All state is static and
 * shared with GameScene2, GameSettings and GameMenu. The constructor must run once to fill
 * gearSpeeds and screenRect, and reset() puts the car back at the start with a respawn pending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;

public final class RaceController {

   /**
    * Bit 0 is set initially; finishing the twelfth level sets bit difficulty + 1.
    */
   public static byte unlockedMask;
   public static int finishedLevel;
   public static int selectedCar;
   public static int levelScore;
   public static int totalScore;
   public static boolean calibrating;
   /**
    * Divisor applied to elapsed milliseconds; render sets it once calibration ends.
    */
   public static float timeScale;
   public static int calibrationFrames;
   /**
    * -1 means no message; otherwise renderMessage shows this text id while messageTimer counts
    * down from 7.
    */
   public static short messageId;
   public static int messageTimer;
   public static int[] screenRect;
   public static int timeLeft;
   public static int checkpoint;
   /**
    * Cumulative distances; the last one also scales the progress gauge.
    */
   public static int[] checkpoints;
   public static float distance;
   public static float speed;
   public static float velocityForward;
   public static float velocityLateral;
   public static float totalForce;
   public static float rotationAngle;
   public static float engineForce;
   public static float lateralForce;
   public static float[] carSizes;
   public static long lastTime;
   /**
    * Maximum engine force per gear, indexed by gear. Entry 0 is zero so that the gear - 1 lookups
    * for gear 1 work.
    */
   public static final int[] gearForces;
   /**
    * Steady-state speed of each gear, filled by the constructor.
    */
   public static float[] gearSpeeds;
   public static int gear;
   public static int mass;
   public static float dragCoefficient;
   public static float rollingResistance;
   public static float wallResistance;
   public static float carLength;
   public static float carHalfWidth;
   public static float carHalfDiagonal;
   public static float resistance;
   public static boolean[] flags;
   public static float posX;
   public static float posZ;
   public static float posY;
   public static long topSpeedTime;
   public static long redlineTime;
   public static long lastOvertakeTime;
   public static boolean showGauge;
   public static float delta;
   public static boolean repositioning;
   public static boolean respawned;
   /**
    * stepFactor and stepDivisor are set in updatePhysics and reused by handleWallCollision later
    * in the same frame.
    */
   private static float stepFactor;
   private static int stepDivisor;
   private static float forwardStep;
   private static long currentTime;
   public static long calibrationEnd;
   public static boolean paused;
   public static int status;
   /**
    * Indexed by gear - 2 after an upshift. The values equal the speeds below which updatePhysics
    * drops back below that gear.
    */
   public static final float[] gearMinSpeeds;


   /**
    * Scales points by difficulty (x1.5 with integer division, so 7 becomes 10, or x2), then adds a
    * time bonus. The elapsed milliseconds are divided by 1e9 as a long, so the bonus only grows in
    * whole steps, and the sum is truncated to int. For example, with 100 points and a quotient of
    * 1, the result is 100 + 0.5, which truncates to 100.
    */
   public static void addScore(int points) {
      if(GameSettings.difficulty == 1) {
         points = points * 3 / 2;
      } else if(GameSettings.difficulty == 2) {
         points *= 2;
      }

      // the bonus grows with the time elapsed since a fixed reference moment
      levelScore += (int)(points + (double)points * ((System.currentTimeMillis() - 1230760865281L) / 1000000000L) / 200.0D);
   }

   private static final void handleWallCollision() {
      // Side extent of the half diagonal at the current heading, where velocityLateral / speed is
      // the sine of the heading angle.
      float offset = AssetUtil.absValue(velocityLateral * carHalfDiagonal / speed);
      int hit = 0;
      // Pushes the car back so its outer corner sits at 2.8. For example, with offset 0.3 and posX
      // 2.6, the sum of 2.9 exceeds 2.8, so posX becomes 2.5.
      if(posX > 0.0F && offset + posX > 2.8D) {
         posX = 2.8F - offset;
         int side = velocityLateral > 0.0F ? 1 : -1;
         GameScene2.spawnRotatedParticles(carHalfWidth, (-carLength / 2.0F + 0.2F) * side, -velocityLateral / speed, velocityForward / speed);
         GameScene2.carGroup.setTranslation(posX, posY, posZ);
         hit = 1;
         resistance = wallResistance;
         // Scraping the wall pulls engine force away from the gear maximum at twice the normal
         // rate, with a floor of 5. For example, in gear 2 with force 200 and delta 50: stepFactor
         // 0.5, stepDivisor 16, and the force drops by 100 * 0.5 * 2 / 16 = 6.25.
         engineForce -= (gearForces[gear] - engineForce) * stepFactor * 2.0F / stepDivisor;
         if(engineForce <= 5.0F) {
            engineForce = 5.0F;
         }
      } else if(posX < 0.0F && -offset + posX < -2.8D) {
         posX = -2.8F + offset;
         int side = velocityLateral > 0.0F ? -1 : 1;
         GameScene2.spawnRotatedParticles(-carHalfWidth, (-carLength / 2.0F + 0.2F) * side, -velocityLateral / speed, velocityForward / speed);
         GameScene2.carGroup.setTranslation(posX, posY, posZ);
         hit = 1;
         resistance = wallResistance;
         engineForce -= (gearForces[gear] - engineForce) * stepFactor * 2.0F / stepDivisor;
         if(engineForce <= 5.0F) {
            engineForce = 5.0F;
         }
      } else {
         resistance = rollingResistance;
      }

      // Any wall hit while rotationAngle is nonzero sends the car into the respawn sequence.
      if(hit != 0 && !AssetUtil.isZero(rotationAngle)) {
         startReturn();
         respawned = false;
         GameScene2.startSpriteWave(-1, 1);
      }

   }

   /**
    * Runs in two phases while repositioning is set. First the car moves along z until it passes 2,
    * where all motion is cleared and the car is rebuilt at its lane start. Then it moves back to z
    * = 0, which ends repositioning. At delta 30 each step is 0.1, so each phase takes about 20
    * frames.
    */
   private static final strictfp float updateRespawn() {
      if(!respawned) {
         posZ += delta / 300.0F;
         GameScene2.carGroup.setTranslation(posX, posY, posZ);
         if(posZ > 2.0F) {
            speed = 0.0F;
            velocityForward = 0.0F;
            velocityLateral = 0.0F;
            totalForce = 0.0F;
            engineForce = 0.0F;
            lateralForce = 0.0F;
            gear = 1;
            respawned = true;
            // Also restores the child visibility and the appearance that startReturn and
            // startRotation changed.
            posX = LayoutTable.laneOffsets[1 + GameSettings.trackLayout * 2];
            posZ = 2.0F;
            posY = 0.0F;
            rotationAngle = 0.0F;
            GameScene2.carGroup.setTranslation(posX, posY, posZ);
            GameScene2.carGroup.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
            GameScene2.tempTransform.setIdentity();
            GameScene2.carGroup.setTransform(GameScene2.tempTransform);
            float[] translation = new float[3];
            GameScene2.camera.getTranslation(translation);
            GameScene2.camera.setTranslation(posX / 2.0F, translation[1], translation[2]);
            GameScene2.stopSprites(-1);
            ((Mesh)GameScene2.carGroup.getChild(0)).setAppearance(0, GameScene2.appearancePool[1]);
            GameScene2.setChildRenderingEnable(GameScene2.carGroup, 0, true);
            GameScene2.setChildRenderingEnable(GameScene2.carGroup, 3, false);
            GameScene2.setChildRenderingEnable(GameScene2.carGroup, 1, true);
            GameScene2.setChildRenderingEnable(GameScene2.carGroup, 2, GameSettings.nightMode);
            GameScene2.setChildRenderingEnable(GameScene2.carGroup, 4, GameSettings.nightMode);
            GameSettings.flipping = false;
         }
      } else {
         posZ -= delta / 300.0F;
         if(posZ <= 0.0F) {
            posZ = 0.0F;
            repositioning = false;
            GameSettings.flipping = false;
         }

         GameScene2.carGroup.setTranslation(posX, posY, posZ);
      }

      // Returned to update as the frame's forward step, so the scene keeps scrolling during the
      // respawn.
      return delta / 300.0F;
   }

   private static final void passCheckpoint() {
      // The time bonus is one point per 100 ms left (12000 ms gives 120), and both awards go
      // through the difficulty scaling in addScore.
      addScore(100);
      addScore(timeLeft / 100);
      ++checkpoint;
      if(checkpoint < checkpoints.length) {
         // Event 48 when more than one second remains, otherwise 54. Every later segment then gets
         // a fresh 30 s.
         if(timeLeft > 1000) {
            triggerEvent((short)48);
         } else {
            triggerEvent((short)54);
         }

         timeLeft = 30000;

         SoundPlayer.play(4);
      } else {
         // Final checkpoint: the level ends and a summary is built.
         GameSettings.state = 0;
         GameMenu.screen = 9;
         GameMenu.resumeMode = false;
         // The level score is added to the total and written into the message before reset()
         // zeroes levelScore.
         totalScore += levelScore;
         GameSettings.level += 1;
         // Index of the level just finished, shown as finishedLevel + 1 out of 12.
         finishedLevel = GameSettings.level - 1;
         AssetUtil.messageText = AssetUtil.getText(32);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.toText(finishedLevel + 1 + "/" + 12), AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, new byte[]{-2}, AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.getText(37), AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.numberText(levelScore), AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, new byte[]{-2}, AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.getText(38), AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.numberText(totalScore), AssetUtil.messageText.length, 0, 1);
         AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, new byte[]{-2}, AssetUtil.messageText.length, 0, 1);
         // Levels 0 to 10 show text 31. After the twelfth level, text 44 is shown, finishedLevel
         // returns to -1 and the difficulty's bit is set; for example, difficulty 2 ORs in 8.
         if(finishedLevel < 11) {
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.getText(31), AssetUtil.messageText.length, 0, 1);
         } else {
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.getText(44), AssetUtil.messageText.length, 0, 1);
            finishedLevel = -1;
            unlockedMask = (byte)(unlockedMask | 1 << GameSettings.difficulty + 1);
         }

         AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
         AssetUtil.resetMessage();
         reset();
         SoundPlayer.play(1);
      }

   }

   private static final void updateFlip() {
      // Each frame rotates the car 10 degrees about x. It rises 0.1 while the angle is below 180,
      // then falls, and it drifts back 0.1 in z. The flip stops on the frame the angle first
      // exceeds 360, which is 370.
      if(GameSettings.flipping) {
         GameScene2.carGroup.postRotate(-10.0F, 1.0F, 0.0F, 0.0F);
         GameSettings.flipAngle += 10;
         posY += GameSettings.flipAngle < 180?0.1F:-0.1F;
         posZ -= 0.1F;
         GameScene2.carGroup.setTranslation(posX, posY, posZ);
         if(GameSettings.flipAngle > 360) {
            GameSettings.flipping = false;
         }
      } else if(GameSettings.flipAngle > 0) {
         GameSettings.flipAngle = 0;
         speed = 0.0F;
         velocityForward = 0.0F;
         velocityLateral = 0.0F;
         totalForce = 0.0F;
         engineForce = 0.0F;
         lateralForce = 0.0F;
         gear = 1;
         startReturn();
         respawned = false;
      }

   }

   private static final void updateSteering() {
      // Steering applies the previous frame's total force sideways, and only while rotationAngle
      // is zero.
      if(GameSettings.keys[GameSettings.keyLeft] && AssetUtil.isZero(rotationAngle)) {
         lateralForce = -totalForce;
      } else if(GameSettings.keys[GameSettings.keyRight] && AssetUtil.isZero(rotationAngle)) {
         lateralForce = totalForce;
      } else {
         lateralForce = 0.0F;
      }

      // Shift or fire is consumed once per press.
      if(GameSettings.keys[GameSettings.keyShift] || GameSettings.keys[GameSettings.keyFire]) {
         GameSettings.keys[GameSettings.keyShift] = false;
         GameSettings.keys[GameSettings.keyFire] = false;
         // An upshift needs engine force at least 8/20 of the way across the current gear's band.
         // For gear 2 that is 160 + 140 * 8 / 20 = 216. Pressing earlier drops engine force to 0
         // instead.
         if(engineForce >= (gearForces[gear - 1] + (gearForces[gear] - gearForces[gear - 1]) * 8 / 20)) {
            // Gear 5 is the top gear, so the press does nothing there.
            if(gear >= gearForces.length - 1) {
               return;
            }

            ++gear;
            engineForce = gearForces[gear - 1];
            float previous = velocityForward;
            // The new gear starts at the old gear's maximum force, and forward speed is raised to
            // at least the new gear's lower limit so the downshift check does not undo the shift
            // at once.
            velocityForward = Math.max(gearMinSpeeds[gear - 2], velocityForward);
            // Scales lateral velocity by the same ratio to keep the heading.
            velocityLateral = velocityForward * velocityLateral / previous;
         } else {
            engineForce = 0.0F;
         }
      }

   }

   private static void updatePhysics() {
      // Uses the engine and lateral forces from before this frame's gear cap and ramp.
      totalForce = (float)Math.sqrt(engineForce * engineForce + lateralForce * lateralForce);
      engineForce = Math.min(gearForces[gear], engineForce);
      // Holding a gear's maximum force starts a redline timer 10 ms ahead. On a later frame past
      // that time, power is cut and event 56 fires. The top gear is exempt.
      if(AssetUtil.isZero(engineForce - gearForces[gear]) && gear < gearForces.length - 1) {
         if(redlineTime == 0L) {
            redlineTime = lastTime + 10L;
         }
      } else {
         redlineTime = 0L;
      }

      if(lastTime > redlineTime && redlineTime != 0L) {
         engineForce = 0.0F;
         totalForce = 0.0F;
         triggerEvent((short)56);
         redlineTime = 0L;
      }

      // Staying in gear 5 for 6 s above 95% of top speed and above 486 total force (90% of 540)
      // awards 30 points and event 55.
      if(gear == 5) {
         if(speed - gearSpeeds[gearSpeeds.length - 1] * 19.0F / 20.0F > 0.0F && totalForce - (gearForces[gearSpeeds.length - 1] * 9 / 10) > 0.0F) {
            if(topSpeedTime == 0L) {
               topSpeedTime = lastTime + 6000L;
            }
         } else {
            topSpeedTime = 0L;
         }

         if(lastTime > topSpeedTime && topSpeedTime != 0L) {
            addScore(30);
            triggerEvent((short)55);
            topSpeedTime = 0L;
         }
      }

      stepFactor = delta / 100.0F;
      stepDivisor = gear * 8;
      if(gear < gearForces.length) {
         // Engine force closes a fraction of the gap to the gear maximum each frame: (delta / 100)
         // / (gear * 8). For example, in gear 1 with delta 40, the force rises from 0 to 160 * 0.4
         // / 8 = 8.
         engineForce += (gearForces[gear] - engineForce) * stepFactor / stepDivisor;
      }

      // Braking subtracts a slice of the gear's full force and top speed, with both floored at
      // zero.
      if(GameSettings.keys[GameSettings.keyDown]) {
         engineForce -= gearForces[gear] * stepFactor / stepDivisor;
         velocityForward -= gearSpeeds[gear] * stepFactor / stepDivisor;
         if(velocityForward < 0.0F) {
            velocityForward = 0.0F;
         }

         if(engineForce < 0.0F) {
            engineForce = 0.0F;
         }
      }

      // Drag grows with velocity times speed and rolling or wall resistance with velocity alone.
      // Forces are divided by mass and integrated over delta milliseconds. Forward motion settles
      // where engine force equals drag * v^2 + resistance * v.
      float accelForward = (engineForce - dragCoefficient * velocityForward * speed - resistance * velocityForward) / mass;
      float accelLateral = (lateralForce - dragCoefficient * velocityLateral * speed - resistance * velocityLateral) / mass;
      velocityForward += delta * accelForward / 1000.0F;
      velocityLateral += delta * accelLateral / 1000.0F;
      speed = (float)Math.sqrt(velocityForward * velocityForward + velocityLateral * velocityLateral);
      forwardStep = delta * velocityForward / 1000.0F;
      float lateralStep = delta * velocityLateral / 1000.0F;
      // The chain is ordered by rising speed, so a car in gear 5 below 0.3 drops straight to gear
      // 1 with a fixed starting force.
      if(speed < 0.3F && gear > 1) {
         gear = 1;
         engineForce = 70.0F;
      } else if(speed < 3.0F && gear > 2) {
         gear = 2;
         engineForce = 220.0F;
      } else if(speed < 8.0F && gear > 3) {
         gear = 3;
         engineForce = 340.0F;
      } else if(speed < 15.0F && gear > 4) {
         gear = 4;
         engineForce = 440.0F;
      }

      // Only sideways motion moves the car group; forward motion is returned to the caller. The
      // camera follows at half the lateral offset.
      posX += lateralStep;
      GameScene2.carGroup.translate(lateralStep, 0.0F, 0.0F);
      float[] translation = new float[3];
      GameScene2.camera.getTranslation(translation);
      GameScene2.camera.setTranslation(posX / 2.0F, translation[1], translation[2]);
   }

   private static final void updateOrientation() {
      // Skipped at zero speed, where the heading is undefined, so the previous transform stays.
      if(!AssetUtil.isZero(speed)) {
         float sin = velocityLateral / speed;
         float cos = velocityForward / speed;
         LayoutTable.rotationMatrix[0] = cos;
         LayoutTable.rotationMatrix[2] = -sin;
         LayoutTable.rotationMatrix[8] = sin;
         LayoutTable.rotationMatrix[10] = cos;
         // Entries 0, 2, 8 and 10 of the row-major 4x4 matrix hold a rotation about the y axis by
         // the heading angle. The car's whole transform is replaced.
         GameScene2.tempTransform.set(LayoutTable.rotationMatrix);
         GameScene2.carGroup.setTransform(GameScene2.tempTransform);
      }

   }

   public static void render(Graphics graphics) {
      graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
      currentTime = System.currentTimeMillis();
      // Counts frames until calibrationEnd, then picks timeScale from the frame rate. For example,
      // with 50 frames the factor is 0.1 and the top-gear speed is about 23.6, giving 2.36 >= 1.5,
      // so timeScale = 2.36 / 1.5 ≈ 1.57 and each frame's delta shrinks. Above about 79 frames,
      // timeScale stays 1.
      if(calibrating) {
         if(currentTime < calibrationEnd) {
            ++calibrationFrames;
         } else {
            calibrating = false;
            float frameFactor = 5.0F / calibrationFrames;
            if(gearSpeeds[gearSpeeds.length - 1] * frameFactor < 1.5F) {
               timeScale = 1.0F;
            } else {
               timeScale = frameFactor * gearSpeeds[gearSpeeds.length - 1] / 1.5F;
            }
         }
      }

      if(showGauge) {
         // The marker rises up to 100 px with race progress. For example, distance 500 of 1000
         // places it 50 px above the bottom of the line.
         int marker = (int)(100.0F * distance / checkpoints[checkpoints.length - 1]);
         graphics.setColor(16777215);
         graphics.drawLine(12, GameSettings.screenHeight - 10, 12, GameSettings.screenHeight - 110);
         graphics.drawImage(GameMenu.images[9], 12, GameSettings.screenHeight - 10 - marker, 20);

         for(int index = 0; index < checkpoints.length; ++index) {
            int tick = 100 * checkpoints[index] / checkpoints[checkpoints.length - 1];
            graphics.drawLine(13, GameSettings.screenHeight - 10 - tick, 16, GameSettings.screenHeight - 10 - tick);
         }

         graphics.drawImage(GameMenu.images[7], 0, 0, 0);
         // Speed times 3.6 times 3 gives the dial value, which maps to 0.6 degrees of needle per
         // unit. For example, speed 10 gives 108 and 64.8 degrees, and the needle tip sits 16 px
         // from (24, 24).
         float displaySpeed = speed * 3.6F * 3.0F;
         float needleAngle = displaySpeed * 18.0F / 30.0F;
         int needleY = 24 - (int)(16.0D * Math.sin(Math.toRadians(needleAngle)));
         int needleX = 24 - (int)(16.0D * Math.cos(Math.toRadians(-needleAngle)));
         graphics.setColor(16777215);
         graphics.drawLine(24, 24, needleX, needleY);
         // The rev bar is 20 px wide; a black rectangle covers the unfilled part. For example,
         // gear 2 at force 230 gives fill (70 * 20) / 140 = 10.
         int fill = Math.max(0, (int)((engineForce - gearForces[gear - 1]) * 20.0F / (gearForces[gear] - gearForces[gear - 1])));
         graphics.setColor(0);
         graphics.fillRect(7 + fill, 36, 20 - fill, 9);
         AssetUtil.drawText(graphics, AssetUtil.numberText(gear), 35, 40, 5, screenRect, AssetUtil.language);
         // On difficulty 0, an upshift hint appears once force passes 9/20 of the band, which is
         // 223 in gear 2, slightly above the 216 needed to shift.
         if(GameSettings.difficulty == 0 && gear < gearForces.length - 1 && engineForce > (gearForces[gear - 1] + (gearForces[gear] - gearForces[gear - 1]) * 9 / 20)) {
            graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            graphics.drawImage(GameMenu.images[8], 10, 50, 20);
         }

         graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
         // The drawn widths position the icons just left of the right-aligned score and
         // seconds-left numbers.
         int scoreWidth = AssetUtil.drawNumber(graphics, levelScore, GameSettings.screenWidth - 10, 10);
         AssetUtil.drawChar(graphics, 107, GameSettings.screenWidth - 15 - scoreWidth, 10, 2, screenRect);
         int timeWidth = AssetUtil.drawNumber(graphics, timeLeft / 1000, GameSettings.screenWidth - 10, 30);
         graphics.drawImage(GameMenu.images[6], GameSettings.screenWidth - 15 - timeWidth, 27, 24);
      }

      if(paused) {
         AssetUtil.drawTextById(graphics, 7, 2, GameSettings.screenHeight, 8, screenRect);
         AssetUtil.drawTextById(graphics, 8, GameSettings.screenWidth - 2, GameSettings.screenHeight, 10, screenRect);
      } else {
         AssetUtil.drawTextById(graphics, 9, GameSettings.screenWidth - 2, GameSettings.screenHeight, 10, screenRect);
      }

      if(!paused) {
         renderMessage(graphics);
      }

   }

   /**
    * The pending flag selects the path; otherwise the frame's forward step is returned. Steering
    * runs before physics, and physics before the wall check, because later steps read values the
    * earlier ones set.
    */
   public static strictfp float update() {
      updateTimer();
      if(GameScene2.active || GameScene2.sources[0] > -2 || GameScene2.sources[1] > -2 || GameScene2.sources[2] > -2) {
         GameScene2.updateScene();
      }

      if(repositioning) {
         return updateRespawn();
      } else {
         updateSteering();
         updatePhysics();
         updateOrientation();
         updateFlip();
         distance += forwardStep;
         // The wall check runs only when the car's centre is within its half diagonal of the x =
         // ±3 edge.
         if(Math.abs(posX) > 3.0F - carHalfDiagonal) {
            handleWallCollision();
         } else {
            resistance = rollingResistance;
         }

         // When time runs out, the failure summary is shown and the race is reset. The checkpoint
         // test below then sees distance 0 against checkpoint 1, so it does not fire.
         if(timeLeft < 0 && !GameSettings.noTimeLimit) {
            GameSettings.state = 0;
            GameMenu.screen = 9;
            AssetUtil.messageText = AssetUtil.getText(33);
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, new byte[]{-2}, AssetUtil.messageText.length, 0, 1);
            AssetUtil.messageText = AssetUtil.concat(AssetUtil.messageText, AssetUtil.getText(31), AssetUtil.messageText.length, 0, 1);
            AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
            reset();
            SoundPlayer.play(2);
         }

         if(!AssetUtil.isZero(rotationAngle) && !AssetUtil.isZero(speed)) {
            GameScene2.carGroup.postRotate(rotationAngle, 0.0F, 1.0F, 0.0F);
         }

         // passCheckpoint keeps checkpoint in range. After the last checkpoint it calls reset(),
         // which sets checkpoint back to 1.
         if(distance > checkpoints[checkpoint]) {
            passCheckpoint();
         }

         return forwardStep;
      }
   }

   private static final void updateTimer() {
      long now = System.currentTimeMillis();
      if(lastTime == 0L) {
         lastTime = now;
      }

      // The added 1 ms keeps delta above zero. Right after reset, lastTime is 0, so the first
      // delta is 1 / timeScale. The countdown uses the same scaled delta, so a larger timeScale
      // also slows the clock.
      delta = (now - lastTime + 1L) / timeScale;
      lastTime = now;
      timeLeft = (int)(timeLeft - delta);
   }

   public static final void reset() {
      messageId = -1;
      distance = 0.0F;
      levelScore = 0;
      speed = 0.0F;
      velocityForward = 0.0F;
      velocityLateral = 0.0F;
      totalForce = 0.0F;
      rotationAngle = 0.0F;
      engineForce = 0.0F;
      lateralForce = 0.0F;
      lastTime = 0L;
      gear = 1;
      checkpoint = 1;
      // The first segment gets 45 s, and later segments get 30 s from passCheckpoint. Setting
      // checkpoint to 1 means checkpoints[0] is only used before the first reset.
      timeLeft = 45000;
      posX = LayoutTable.laneOffsets[1 + GameSettings.trackLayout * 2];
      posZ = 0.0F;
      posY = 0.0F;
      GameScene2.carGroup.setTranslation(posX, posY, posZ);
      GameScene2.carGroup.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
      GameScene2.tempTransform.setIdentity();
      GameScene2.carGroup.setTransform(GameScene2.tempTransform);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 0, true);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 3, false);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 1, true);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 2, GameSettings.nightMode);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 4, GameSettings.nightMode);
      GameSettings.flipping = false;
      GameSettings.flipAngle = 0;
      // Stops sprites for index -1 and for every car index.
      GameScene2.stopSprites(-1);

      for(int index = 0; index < GameConstants.carCount; ++index) {
         GameScene2.stopSprites(index);
      }

      // Any exception from detaching the first marker mesh from the three section groups is
      // ignored.
      try {
         if(GameScene2.markerMeshes[0] != null) {
            GameScene2.sectionGroups[0].removeChild(GameScene2.markerMeshes[0]);
            GameScene2.sectionGroups[1].removeChild(GameScene2.markerMeshes[0]);
            GameScene2.sectionGroups[2].removeChild(GameScene2.markerMeshes[0]);
         }
      } catch (Exception ignored) {
         ;
      }

      // Leaves a respawn pending, so the next update runs the drive-in from z = 0.
      repositioning = true;
      respawned = false;
   }

   public static final void triggerEvent(short id) {
      messageId = id;
      messageTimer = 7;
      // A second event 49 within 1500 ms of the previous one shows text 51 instead.
      if(id == 49) {
         if(lastTime < lastOvertakeTime + 1500L) {
            messageId = 51;
         }

         lastOvertakeTime = lastTime;
      }

      // Event 56 is shown as wrapped, scrolling text, so it is prepared here once.
      if(id == 56) {
         AssetUtil.messageText = AssetUtil.getText(id);
         AssetUtil.messageLines = AssetUtil.wrapTextId(id, GameSettings.screenWidth * 9 / 10);
      }

   }

   private static void renderMessage(Graphics graphics) {
      if(messageId != -1) {
         if(messageId != 56) {
            byte[] text = AssetUtil.getText(messageId);
            int halfWidth = AssetUtil.textWidth(text, 0, text.length) / 2;
            int offset = 0;
            // While |messageTimer| is 4 or more, letters are drawn apart by |messageTimer| - 3
            // extra pixels each. The start point shifts by half the added width, so the spread
            // text stays centred. For example, at timer 7 each gap grows by 4 px.
            if(Math.abs(messageTimer) < 4) {
               AssetUtil.drawTextById(graphics, messageId, GameSettings.screenWidth / 2 - halfWidth, GameSettings.screenHeight / 2, 4, screenRect);
            } else {
               // letters spread apart while the message fades out
               for(int index = 0; index < text.length; ++index) {
                  int start = halfWidth + (text.length - 1) * (Math.abs(messageTimer) - 3) / 2;
                  offset += AssetUtil.drawChar(graphics, text[index], GameSettings.screenWidth / 2 - start + offset + index * (Math.abs(messageTimer) - 3), GameSettings.screenHeight / 2, 4, screenRect);
               }
            }
         } else {
            graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            AssetUtil.messageScroll = AssetUtil.drawWrapped(graphics, AssetUtil.messageText, AssetUtil.messageLines, AssetUtil.messageScroll, new int[]{0, 0, GameSettings.screenWidth, GameSettings.screenHeight}, 5, 0, 0);
         }

         // Drawn at timers 7 down to -7, which is 15 frames, then cleared once the timer reaches
         // -8.
         --messageTimer;
         if(messageTimer < -7) {
            messageId = -1;
         }
      }

   }

   /**
    * updateFlip animates the roll while flipping is set.
    */
   public static final void startRotation() {
      GameSettings.flipping = true;
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 4, false);
      ((Mesh)GameScene2.carGroup.getChild(0)).setAppearance(0, GameScene2.sharedAppearance);
   }

   /**
    * Swaps child 0 for child 3 and hides children 2 and 4 until updateRespawn restores them.
    */
   public static final void startReturn() {
      repositioning = true;
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 0, false);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 3, true);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 2, false);
      GameScene2.setChildRenderingEnable(GameScene2.carGroup, 4, false);
   }

   public RaceController() {
      gearSpeeds[0] = 0.0F;

      // top speed of each gear: positive root of drag * v^2 + rolling * v - force = 0
      for(int index = 1; index < gearForces.length; ++index) {
         float drag = dragCoefficient;
         float rolling = rollingResistance;
         // For example, in gear 5 with force 540, the discriminant is 163.84 + 919.5 = 1083.35.
         // Its root is about 32.91, giving (32.91 - 12.8) / 0.8514 ≈ 23.6.
         gearSpeeds[index] = (float)((-rolling + Math.sqrt(rolling * rolling - 4.0F * drag * -gearForces[index])) / 2.0D / drag);
      }

      screenRect = new int[]{0, 0, GameSettings.screenWidth, GameSettings.screenHeight};
   }

   static {
      unlockedMask = 1;
      finishedLevel = -1;
      levelScore = 0;
      totalScore = 0;
      calibrating = true;
      timeScale = 1.0F;
      calibrationFrames = 0;
      messageId = -1;
      messageTimer = 0;
      // timeLeft and checkpoint are overwritten by reset().
      timeLeft = 3000;
      checkpoint = 0;
      checkpoints = new int[]{10, 200, 400, 700, 1000};
      distance = 0.0F;
      speed = 0.0F;
      velocityForward = 0.0F;
      velocityLateral = 0.0F;
      totalForce = 0.0F;
      rotationAngle = 0.0F;
      engineForce = 0.0F;
      lateralForce = 0.0F;
      carSizes = new float[]{0.31F, 1.32F, 0.32F, 1.56F, 0.35F, 1.46F, 0.37F, 1.7F};
      lastTime = 0L;
      // Five usable gears; gearSpeeds has the same length.
      gearForces = new int[]{0, 160, 300, 400, 480, 540};
      gearSpeeds = new float[6];
      gear = 1;
      mass = 100;
      dragCoefficient = 0.4257F;
      rollingResistance = 12.8F;
      wallResistance = 112.8F;
      carLength = carSizes[1];
      carHalfWidth = carSizes[0];
      carHalfDiagonal = 0.72917765F;
      topSpeedTime = 0L;
      redlineTime = 0L;
      lastOvertakeTime = 0L;
      showGauge = true;
      repositioning = false;
      respawned = false;
      currentTime = System.currentTimeMillis();
      paused = false;
      gearMinSpeeds = new float[]{0.3F, 3.0F, 8.0F, 15.0F};
   }
}
