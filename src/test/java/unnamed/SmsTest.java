package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest{
	private static File outbox;

	@BeforeClass
	public static void startWithAnEmptyOutbox() throws IOException{
		// createTempFile supplies a unique path and delete empties it, so sent() returns an empty
		// string until the first message; the property is set before the game starts.
		outbox=File.createTempFile("outbox",".txt");
		outbox.delete();
		System.setProperty("sms.outbox",outbox.getPath());
		Phone.start();
		Phone.toMenu();
	}

	/**
	 * Reads the whole outbox as UTF-8, with a missing file read as nothing sent.
	 */
	private static String sent() throws IOException{
		if(!outbox.exists())return "";
		final byte[] bytes=new byte[(int)outbox.length()];
		final FileInputStream in=new FileInputStream(outbox);
		in.read(bytes);
		in.close();
		return new String(bytes,"UTF-8");
	}

	@Test
	public void messagesGoToEachAddressAndScreen5SendsItsText() throws IOException{
		assertTrue(GameMenu.sendSms("+15550101","first"));
		assertTrue(GameMenu.sendSms("5550102","second"));
		assertEquals("sms://+15550101\tfirst\nsms://5550102\tsecond\n",sent());

		GameMenu.phoneNumber="+15550103";
		GameMenu.setScreen(5);
		Phone.press(Phone.FIRE);
		// Sending from screen 5 can finish after press returns, so this waits for text 16 to
		// appear.
		Phone.waitFor(new Phone.Condition(){
			public boolean holds(){
				return AssetUtil.messageText[0]==AssetUtil.getText(16)[0];
			}
		});
		assertArrayEquals(AssetUtil.getText(16),AssetUtil.messageText);
		assertTrue(sent().endsWith("sms://+15550103\t"+AssetUtil.textToString(AssetUtil.getText(30))+"\n"));
	}

	@Test
	public void anAddressThatIsNoPhoneNumberIsNotSent() throws IOException{
		// The tests may run in any order, so the outbox is compared with its own content before
		// the call.
		final String before=sent();
		assertFalse(GameMenu.sendSms("friend","hello"));
		assertEquals(before,sent());
	}
}
