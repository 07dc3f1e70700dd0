/*
 * Hands a local listening port that never answers to Phone.useProxy, then checks that text 18
 * shows while the request waits and text 61 shows once the connection fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class ConnectionFailureTest{
	@Test
	public void theWaitShowsText18AndAFailedConnectionText61() throws Exception{
		final ServerSocket silent=new ServerSocket(0);
		Phone.useProxy(silent.getLocalPort());
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.UP,Phone.UP,Phone.FIRE,Phone.FIRE,Phone.FIRE,Phone.SOFT_LEFT);
		assertArrayEquals(AssetUtil.getText(18),AssetUtil.messageText);
		// Until this accept and close, the request is still waiting.
		silent.accept().close();
		silent.close();
		Phone.waitForAnswer();
		assertArrayEquals(AssetUtil.getText(61),AssetUtil.messageText);
	}
}
