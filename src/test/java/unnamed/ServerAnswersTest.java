/*
 * After a login, a wrong password shows the server's refusal text, and a registration with no
 * phone number gets screen 13 with text 59 appended; Fire there stops the game loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ServerAnswersTest{
	@Test
	public void refusalsShowTheServersTextAndCode2OpensTheUrl() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		Phone.logIn("ace");

		GameMenu.password="wrong";
		ServerRequest.start3(1);
		Phone.waitForAnswer();
		assertArrayEquals(AssetUtil.toText("Wrong login or password"),AssetUtil.messageText);

		// registering without a phone number
		GameMenu.loggedIn=false;
		GameMenu.login="newcomer";
		GameMenu.phoneNumber="";
		// loggedIn is false, so Fire, Fire and the left soft key send a registration for newcomer.
		Phone.press(Phone.FIRE,Phone.FIRE,Phone.SOFT_LEFT);
		Phone.waitForAnswer();
		assertEquals(13,GameMenu.screen);
		assertArrayEquals(AssetUtil.appendText(AssetUtil.toText("The account must be confirmed on the site"),AssetUtil.getText(59),(byte)-2),AssetUtil.messageText);
		Phone.press(Phone.FIRE);
		assertFalse(GameSettings.running);
	}
}
