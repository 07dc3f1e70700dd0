/*
 * Walks to the options screen, steps the volume down to 0, wraps it to 10 and back, and sets
 * optionFlag; leaving with the right soft key stores both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest{
	@Test
	public void volumeWrapsAtBothEndsAndBackStoresTheOptions(){
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.DOWN,Phone.DOWN,Phone.FIRE);
		assertEquals(2,GameMenu.screen);
		Phone.press(Phone.LEFT,Phone.LEFT,Phone.LEFT,Phone.LEFT);
		assertEquals(0,GameMenu.volume);
		Phone.press(Phone.LEFT);
		assertEquals(10,GameMenu.volume);
		Phone.press(Phone.RIGHT);
		assertEquals(0,GameMenu.volume);
		Phone.press(Phone.DOWN,Phone.FIRE);
		assertTrue(GameMenu.optionFlag);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0,GameMenu.screen);
		// Both fields are overwritten in memory, so only stored values can bring back 0 and true.
		GameMenu.volume=4;
		GameMenu.optionFlag=false;
		AssetUtil.loadSettings();
		assertEquals(0,GameMenu.volume);
		assertTrue(GameMenu.optionFlag);
	}
}
