package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest{
	@Test
	public void theChosenLanguageShowsAtOnceIsStoredAndComesBack(){
		Phone.start();
		// With nothing stored the game opens on the language list; the second entry is language 1.
		Phone.press(Phone.DOWN,Phone.FIRE);
		assertEquals("НОВАЯ ИГРА",AssetUtil.textToString(AssetUtil.getText(2)));

		// the language row of the options leads back to the list
		Phone.press(Phone.DOWN,Phone.DOWN,Phone.FIRE,Phone.DOWN,Phone.DOWN,Phone.FIRE);
		assertEquals(8,GameMenu.screen);
		Phone.press(Phone.FIRE);
		assertEquals("NEW GAME",AssetUtil.textToString(AssetUtil.getText(2)));

		// what the next start reads
		AssetUtil.language=1;
		AssetUtil.loadSettings();
		assertEquals(0,AssetUtil.language);
		assertEquals(0,GameMenu.cursor);
	}
}
