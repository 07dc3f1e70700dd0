/*
 * Finishes the first stage by putting the car on the last checkpoint, then checks that the menu's
 * continue path starts the race again at level 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest{
	@Test
	public void afterAFinishedStageTheMenuGoesOnAtTheNextStage(){
		Phone.start();
		Phone.toMenu();
		Phone.startRace();
		Phone.press(Phone.SOFT_RIGHT);
		// Putting the distance at the last checkpoint between the two presses lets the race count
		// as finished once it goes on.
		RaceController.checkpoint=RaceController.checkpoints.length-1;
		RaceController.distance=RaceController.checkpoints[RaceController.checkpoint];
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(new Phone.Condition(){
			public boolean holds(){
				return GameMenu.screen==9;
			}
		});
		// finishedLevel holds the stage just driven, level 0.
		assertEquals(0,RaceController.finishedLevel);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(15,GameMenu.screen);
		Phone.press(Phone.FIRE);
		assertEquals(6,GameMenu.screen);
		Phone.press(Phone.FIRE);
		assertEquals(1,GameSettings.state);
		assertEquals(1,GameSettings.level);
	}
}
