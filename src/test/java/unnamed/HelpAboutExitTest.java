/*
 * Opens help and about, checking that each shows its text (26 and 27), returns to the main screen,
 * then goes through the exit screen and checks that confirming clears running, the flag whose loss
 * ends the frame loop and the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HelpAboutExitTest{
	@Test
	public void helpAndAboutShowTheirTextAndExitAsksFirst(){
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.DOWN,Phone.FIRE);
		assertEquals(1,GameMenu.screen);
		assertArrayEquals(AssetUtil.getText(26),AssetUtil.messageText);
		Phone.press(Phone.SOFT_RIGHT,Phone.DOWN,Phone.DOWN,Phone.DOWN,Phone.FIRE);
		assertEquals(3,GameMenu.screen);
		assertArrayEquals(AssetUtil.getText(27),AssetUtil.messageText);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0,GameMenu.screen);

		Phone.press(Phone.UP,Phone.FIRE);
		assertEquals(4,GameMenu.screen);
		Phone.press(Phone.SOFT_RIGHT,Phone.UP,Phone.FIRE,Phone.FIRE);
		assertFalse(GameSettings.running);
	}
}
