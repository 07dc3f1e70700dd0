/*
 * Runs a race in the live game loop: waits until repositioning ends and engineForce passes 100,
 * shifts up with fire, checks distance and scroll speed grow, pauses with the right soft key and
 * checks the distance holds, resumes, and leaves to the menu through the right and left soft keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest{
	@Test
	public void theCarShiftsUpAndDrivesPausesAndLeavesForTheMenu(){
		Phone.start();
		Phone.toMenu();
		Phone.startRace();
		Phone.waitFor(new Phone.Condition(){
			public boolean holds(){
				return !RaceController.repositioning&&RaceController.engineForce>100;
			}
		});
		Phone.press(Phone.FIRE);
		assertEquals(2,RaceController.gear);
		Phone.pause(500);
		assertTrue(RaceController.distance>0);
		assertTrue(GameSettings.scrollSpeed>0);

		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(RaceController.paused);
		final float distance=RaceController.distance;
		Phone.pause(300);
		assertEquals(distance,RaceController.distance,0);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(RaceController.paused);
		Phone.press(Phone.SOFT_RIGHT,Phone.SOFT_LEFT);
		assertEquals(0,GameSettings.state);
		assertEquals(0,GameMenu.screen);
	}
}
