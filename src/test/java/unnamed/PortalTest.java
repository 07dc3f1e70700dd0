/*
 * Logs in on the local score server, then picks the third menu row, which stops the game loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PortalTest{
	@Test
	public void thePortalRowEndsTheGame() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		Phone.logIn("ace");
		Phone.press(Phone.DOWN,Phone.DOWN,Phone.FIRE);
		assertFalse(GameSettings.running);
	}
}
