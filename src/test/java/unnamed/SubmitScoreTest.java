/*
 * After login, Fire with a total score of 0 reaches screen 19; with 500 it reaches the table list,
 * screen 14, and picking a table reaches screen 20, where the left soft key shows 1. ACE 500.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitScoreTest{
	@Test
	public void theScoreGoesToThePickedTableOnce() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		Phone.logIn("ace");

		RaceController.totalScore=0;
		Phone.press(Phone.FIRE);
		assertEquals(19,GameMenu.screen);
		Phone.press(Phone.SOFT_RIGHT);

		RaceController.totalScore=500;
		Phone.press(Phone.FIRE);
		Phone.waitForAnswer();
		assertEquals(14,GameMenu.screen);
		Phone.press(Phone.FIRE);
		Phone.waitForAnswer();
		Phone.waitForAnswer();
		assertEquals(20,GameMenu.screen);

		// the left soft key of screen 20 shows the table
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForAnswer();
		assertTrue(AssetUtil.textToString(AssetUtil.messageText).indexOf("1. ACE 500")!=-1);

		Phone.press(Phone.SOFT_RIGHT,Phone.FIRE);
		assertEquals(18,GameMenu.screen);
	}
}
