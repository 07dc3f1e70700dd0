/*
 * Walks from the main menu into car choice on screen 6, where Right moves the cursor to car 2 and
 * its text gains entry 70, Fire there leaves the race unstarted, and Left then picks car 1 and
 * starts it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest{
	@Test
	public void theCarIsPickedWithLeftAndRightAndALockedCarDoesNotStart(){
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.FIRE);
		assertEquals(7,GameMenu.screen);
		Phone.press(Phone.FIRE);
		assertEquals(6,GameMenu.screen);
		assertEquals(1,GameMenu.cursor);
		assertArrayEquals(AssetUtil.getText(65),AssetUtil.messageText);

		Phone.press(Phone.RIGHT);
		assertEquals(2,GameMenu.cursor);
		assertArrayEquals(AssetUtil.appendTextById(AssetUtil.getText(66),70,(byte)-2),AssetUtil.messageText);
		// Calls keyPressed directly, since Phone.press waits until every GameSettings.keys entry
		// is false, which a held fire key prevents.
		midlet.GameMidlet.canvas.keyPressed(Phone.FIRE);
		Phone.pause(300);
		assertEquals(6,GameMenu.screen);
		assertEquals(0,GameSettings.state);

		// fire stays pressed on a locked car, so the race starts once an open car is chosen
		Phone.press(Phone.LEFT);
		assertEquals(1,GameSettings.state);
		assertEquals(1,RaceController.selectedCar);
	}
}
