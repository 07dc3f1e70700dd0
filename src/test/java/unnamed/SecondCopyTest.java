/*
 * Registers on the local score server through RushClient, filled from the MenuScreen fields,
 * waiting on isDone and expecting a reply starting error='0'.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The second copy of the game reaches the same server and opens the same form */
public class SecondCopyTest{
	@Test
	public void rushClientPostsToTheScoreServerAndNameInput2OpensTheForm() throws Exception{
		Phone.startServer();
		Phone.start();
		Phone.toMenu();
		MenuScreen.login="copy";
		MenuScreen.number="+15550104";
		MenuScreen.password="pw";
		RushClient.start2(0);
		Phone.waitFor(new Phone.Condition(){
			public boolean holds(){
				return RushClient.isDone();
			}
		});
		assertTrue(RushClient.isSuccess());
		assertTrue(RushClient.getResponse().startsWith("error='0'"));

		NameInput2.show("Login:","",0);
		// The pause gives the display time to switch to the form before it is compared.
		Phone.pause(200);
		assertSame(NameInput2.form,midlet.GameMidlet.display.getCurrent());
	}
}
