package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping texts into lines; widths come from the font metrics, 9 pixels for N, 4 for a space */
public class TextRulesTest{
	@BeforeClass
	public static void loadFont(){
		AssetUtil.loadFont("f");
	}

	@Test
	public void linesBreakAfterTheLastSpaceThatFits(){
		// N is 9 px and a space 4. "NNNN NNNN" needs 76 px, over 60, so each line ends before a
		// space, giving the start and end pairs 0-4, 5-9 and 10-14.
		assertArrayEquals(new int[]{0,4,5,9,10,14},AssetUtil.wrapText(AssetUtil.toText("NNNN NNNN NNNN"),60));
	}

	@Test
	public void aLineBreakEndsTheLine(){
		// The newline itself belongs to neither line.
		assertArrayEquals(new int[]{0,2,3,5},AssetUtil.wrapText(AssetUtil.toText("NN\nNN"),80));
	}

	@Test
	public void aWordWiderThanTheLineIsCut(){
		// 30 px fit three N (27 px) but not four (36 px), so the word is cut 3+3.
		assertArrayEquals(new int[]{0,3,3,6},AssetUtil.wrapText(AssetUtil.toText("NNNNNN"),30));
	}
}
