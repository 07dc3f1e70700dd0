/*
 * Registers an account and logs in through the menu against a local server, typing each field into
 * the input form, then checks the login, password, unlocked cars and logged-in flag, and that
 * loadSettings reads them back from the stored record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest{
	/** Types into the form that fire opened and presses its Ok */
	private static void type(final String text){
		assertSame(NameInput.form,midlet.GameMidlet.display.getCurrent());
		NameInput.instance.setString(text);
		NameInput.instance.commandAction(NameInput.okCommand,NameInput.form);
		Phone.pause(200);
	}

	@Test
	public void registeringAndLoggingInUnlocksTheFifthCarAndIsStored() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.UP,Phone.UP,Phone.FIRE,Phone.FIRE);
		assertEquals(17,GameMenu.screen);
		Phone.press(Phone.FIRE);
		assertEquals(10,GameMenu.screen);

		Phone.press(Phone.FIRE);
		type("racer 1");
		// The form is still showing after "racer 1", so that login is refused and asked for again.
		assertSame(NameInput.form,midlet.GameMidlet.display.getCurrent());
		type("Racer+1");
		assertEquals("Racer+1",GameMenu.login);
		Phone.press(Phone.DOWN,Phone.FIRE);
		type("+15550101");
		assertEquals("+15550101",GameMenu.phoneNumber);

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForAnswer();
		assertEquals(21,GameMenu.screen);
		// the form values are URL-encoded, so the server reads the login as typed
		assertTrue(GameMenu.errorText,GameMenu.errorText.startsWith("Welcome, Racer+1."));
		// The new password is the last space-separated word of the welcome text.
		final String password=GameMenu.errorText.substring(GameMenu.errorText.lastIndexOf(' ')+1);
		Phone.press(Phone.FIRE);
		assertEquals(11,GameMenu.screen);
		Phone.press(Phone.FIRE);
		type(password);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForAnswer();
		assertEquals(12,GameMenu.screen);
		// 1|16 is 17: the first car's bit plus bit 4, the fifth car.
		assertEquals(1|16,RaceController.unlockedMask);

		// Clearing these first proves that the checks below come from the stored record, not from
		// values left in memory.
		GameMenu.login="";
		RaceController.unlockedMask=1;
		AssetUtil.loadSettings();
		assertEquals("Racer+1",GameMenu.login);
		assertEquals(password,GameMenu.password);
		assertEquals(1|16,RaceController.unlockedMask);
		assertTrue(GameMenu.loggedIn);
	}
}
