/*
 * On start the language list, screen 8, offers two languages with images and font loaded, and
 * toText upper-cases Cyrillic; Fire goes to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest{
	@Test
	public void startsOnTheLanguageListAndGoesOnToTheMenu(){
		Phone.start();
		assertEquals(8,GameMenu.screen);
		assertEquals(2,GameMenu.languageCount);
		assertNotNull(GameMenu.images[1]);
		assertNotNull(AssetUtil.fontImage);
		assertEquals("РУССКИЙ",AssetUtil.textToString(AssetUtil.toText("Русский")));
		Phone.press(Phone.FIRE);
		assertEquals(0,GameMenu.screen);
		assertEquals("NEW GAME",AssetUtil.textToString(AssetUtil.getText(2)));
	}
}
