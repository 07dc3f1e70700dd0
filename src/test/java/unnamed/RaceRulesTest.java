/*
 * Loads a stage once and drives the player's car by hand: driving() resets the car before each
 * test, then each test sets a few fields, calls frame() or GameConstants.update, and checks gear,
 * force, time, checkpoint, score, message, screen or unlocked cars.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race's rules, on a loaded stage whose own loop is paused, frame by frame */
public class RaceRulesTest{
	@BeforeClass
	public static void loadStage(){
		Phone.start();
		Phone.toMenu();
		Phone.startRace();
		// The right soft key pauses the race, as RaceTest shows, so the game's loop stops updating
		// RaceController while these tests do it themselves.
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Before
	public void driving(){
		GameSettings.state=1;
		GameSettings.flipping=false;
		RaceController.repositioning=false;
		RaceController.gear=1;
		RaceController.engineForce=0;
		RaceController.velocityForward=1;
		RaceController.velocityLateral=0;
		RaceController.speed=1;
		RaceController.checkpoint=1;
		RaceController.distance=0;
		RaceController.timeLeft=20000;
		RaceController.levelScore=0;
		RaceController.messageId=-1;
	}

	/** One frame of 40 ms */
	private static void frame(){
		// Setting lastTime 40 ms back makes update see one 40 ms frame, however long the test took
		// before this call.
		RaceController.lastTime=System.currentTimeMillis()-40;
		GameSettings.scrollSpeed=RaceController.update();
	}

	@Test
	public void shiftingUpTooEarlyLosesThePower(){
		// At force 50 the fire key, not keyShift, is pressed; the expected result is gear 1 kept
		// and less force, against gear 2 at force 100 in the next test.
		RaceController.engineForce=50;
		GameSettings.keys[GameSettings.keyFire]=true;
		frame();
		assertEquals(1,RaceController.gear);
		assertTrue(RaceController.engineForce<50);
	}

	@Test
	public void shiftingUpInRangeTakesTheNextGear(){
		RaceController.engineForce=100;
		GameSettings.keys[GameSettings.keyShift]=true;
		frame();
		assertEquals(2,RaceController.gear);
	}

	@Test
	public void aSlowCarShiftsDownByItself(){
		RaceController.gear=4;
		RaceController.engineForce=400;
		RaceController.velocityForward=5;
		frame();
		assertEquals(3,RaceController.gear);
	}

	@Test
	public void stayingAtTheTopOfAGearStallsTheEngine(){
		RaceController.gear=2;
		RaceController.engineForce=300;
		RaceController.velocityForward=5;
		frame();
		Phone.pause(20);
		frame();
		assertEquals(56,RaceController.messageId);
		assertTrue(RaceController.engineForce<100);
	}

	@Test
	public void aCheckpointAddsTimeAndScore(){
		// With forward speed 10 one frame carries distance 199.9 past the next checkpoint:
		// timeLeft goes from 20000 to 30000, and the score is expected to reach at least 100 + 199
		// = 299.
		RaceController.distance=199.9f;
		RaceController.velocityForward=10;
		frame();
		assertEquals(2,RaceController.checkpoint);
		assertEquals(30000,RaceController.timeLeft);
		assertEquals(48,RaceController.messageId);
		assertTrue(RaceController.levelScore>=100+199);
	}

	@Test
	public void runningOutOfTimeEndsOnTheStageScreen(){
		// One frame uses up a timeLeft of 10, so state drops to 0 and screen 9 opens with text 33.
		RaceController.timeLeft=10;
		frame();
		assertEquals(0,GameSettings.state);
		assertEquals(9,GameMenu.screen);
		assertEquals(AssetUtil.getText(33)[0],AssetUtil.messageText[0]);
	}

	@Test
	public void theLastCheckpointEndsTheStage(){
		GameSettings.level=0;
		RaceController.totalScore=0;
		// The last checkpoint index with distance 999.9 makes this frame finish the stage, moving
		// level 0 to 1 and setting finishedLevel to 0.
		RaceController.checkpoint=RaceController.checkpoints.length-1;
		RaceController.distance=999.9f;
		RaceController.velocityForward=10;
		frame();
		assertEquals(9,GameMenu.screen);
		assertEquals(1,GameSettings.level);
		assertEquals(0,RaceController.finishedLevel);
		assertTrue(RaceController.totalScore>0);
	}

	@Test
	public void theTwelfthStageUnlocksTheNextCar(){
		// Level 11 with only car bit 1 unlocked: finishing it sets finishedLevel to -1 and adds
		// bit 4, giving a mask of 5.
		GameSettings.level=11;
		GameSettings.difficulty=1;
		RaceController.unlockedMask=1;
		RaceController.checkpoint=RaceController.checkpoints.length-1;
		RaceController.distance=999.9f;
		RaceController.velocityForward=10;
		frame();
		assertEquals(-1,RaceController.finishedLevel);
		assertEquals(1|4,RaceController.unlockedMask);
	}

	@Test
	public void overtakingCarsScoresAndTwoInARowAreACombo(){
		// delta and scrollSpeed are zeroed so values left by other tests do not feed this direct
		// GameConstants.update call.
		RaceController.delta=0;
		GameSettings.scrollSpeed=0;
		for(int i=0;i<2;i++){
			// Cars 0 and 1 sit at the negated player x and posZ 2; two overtakes in one update are
			// expected to score at least 20 and show message 51.
			GameConstants.cars[i].posX=-RaceController.posX;
			GameConstants.cars[i].posZ=2;
		}
		GameConstants.update();
		assertTrue(RaceController.levelScore>=20);
		assertEquals(51,RaceController.messageId);
	}

	@Test
	public void hittingACarFlipsThePlayersCar(){
		RaceController.delta=0;
		GameSettings.scrollSpeed=0;
		// Car 3 is put exactly on the player, so the collision should start flipping and record
		// index 3 in selectedIndex and GameScene2.sources[1].
		GameConstants.cars[3].posX=RaceController.posX;
		GameConstants.cars[3].posZ=RaceController.posZ;
		GameConstants.update();
		assertTrue(GameSettings.flipping);
		assertEquals(3,GameSettings.selectedIndex);
		assertEquals(3,GameScene2.sources[1]);
	}
}
