package unnamed;

/**
 * Sends the message that screen 5 shows, text 30, to the phone number of the account, and shows
 * whether it went
 */
public final class MenuTask implements Runnable{
	public void run(){
		final boolean sent=GameMenu.sendSms(GameMenu.phoneNumber,AssetUtil.textToString(AssetUtil.getText(30)));
		AssetUtil.messageText=AssetUtil.getText(sent?16:17);
		// Wrapped to 9/10 of the screen width; e.g. 176 pixels give 158.
		AssetUtil.messageLines=AssetUtil.wrapText(AssetUtil.messageText,GameSettings.screenWidth*9/10);
	}
}
