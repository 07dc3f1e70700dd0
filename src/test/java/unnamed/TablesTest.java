/*
 * After login the second menu row loads the table list, two entries on screen 14; picking the
 * second table shows the empty-table text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TablesTest{
	@Test
	public void theTableListLeadsToATableAndAnEmptyOneSaysSo() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		Phone.logIn("ace");
		Phone.press(Phone.DOWN,Phone.FIRE);
		Phone.waitForAnswer();
		assertEquals(14,GameMenu.screen);
		assertEquals(2,GameMenu.itemCount);
		Phone.press(Phone.DOWN,Phone.FIRE);
		Phone.waitForAnswer();
		assertEquals("ПУСТАЯ ТАБЛИЦА",AssetUtil.textToString(AssetUtil.messageText));
	}
}
