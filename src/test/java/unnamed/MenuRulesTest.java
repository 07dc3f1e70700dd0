/*
 * Runs the menu on a 176 by 140 screen, where three of the six rows fit, and checks the cursor and
 * scroll offset after each key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menu cursor on a screen too short for the list */
public class MenuRulesTest{
	@Test
	public void theCursorScrollsTheListAndWrapsAtBothEnds(){
		Phone.start("--resizableDevice","176","140");
		Phone.toMenu();
		assertEquals(3,GameMenu.visibleRows);
		Phone.press(Phone.DOWN,Phone.DOWN);
		assertCursor(2,0);
		Phone.press(Phone.DOWN);
		assertCursor(3,1);
		Phone.press(Phone.UP,Phone.UP);
		assertCursor(1,1);
		Phone.press(Phone.UP);
		assertCursor(0,0);
		Phone.press(Phone.UP);
		// Up from row 0 wraps to row 5, and the offset of 3 shows rows 3 to 5.
		assertCursor(5,3);
		Phone.press(Phone.DOWN);
		assertCursor(0,0);
	}

	private static void assertCursor(final int cursor,final int scrollOffset){
		assertEquals(cursor,GameMenu.cursor);
		assertEquals(scrollOffset,GameMenu.scrollOffset);
	}
}
