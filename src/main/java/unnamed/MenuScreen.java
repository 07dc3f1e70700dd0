/*
 * Runs a table-driven game menu in which each state indexes one row of menuItems, holding soft key
 * labels and list text ids, and one row of actionTargets, holding where select, back and each list
 * entry lead. paint draws the current state from shared static fields, and loadImages must have
 * filled image slots 1, 2 and 4 before it runs. handleInput reads and clears key flags, moves the
 * cursor and the scroll window, and switches state through changeState, which resets the cursor
 * and the message text. Online actions go through requestData, which starts RushClient and parks
 * the menu in state 13. A later handleInput call, once the client is done, runs parseResponse to
 * pull quoted values from the reply, and the action code then picks the next state. sendSms stands
 * apart and sends one text message.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class MenuScreen
{
	/**
	 * Replaced by the value of the "key" field when a reply to action 2 succeeds.
	 */
	public static String key = "abs";
	
	/**
	 * Action 0 sets only loggedIn, while action 1 sets both flags; state 12 sends the user to
	 * state 17 unless both are true.
	 */
	public static boolean loggedIn = false;
	public static boolean authorized = false;
	
	
	/**
	 * Table row chosen in state 14; parseResponse uses it to pick the table name that heads each
	 * item text.
	 */
	public static int selectedIndex;
	/**
	 * One text per numbered "item" key in an action 5 reply; the first one is shown as the
	 * message.
	 */
	private static String[] items;
	
	/**
	 * Filled in parallel by an action 3 reply, one name and one id per score_table entry.
	 */
	private static String[] scoreNames;
	public static String[] scoreIds;
	
	/**
	 * Set only when the reply's error code is "2"; selecting in state 13 opens it.
	 */
	private static String url;
	/**
	 * "0" means success, "2" shows errorText plus text 59 and keeps a url, and any other value
	 * shows errorText alone.
	 */
	private static String errorCode;
	public static String errorText;
	
	
	/**
	 * Ranges over 0..10 and wraps both ways: left at 0 gives 10, and right at 10 gives 0.
	 */
	public static int soundLevel = 4;
	
	public static boolean optionToggled = false;
	
	public static String login = "";
	public static String number = "";
	public static String password = "";

	public static int languageCount = 0;

	public static Image[] images = new Image[10];

	/**
	 * Recomputed by every paint call: nonzero only on states 0 and 15, where the image in slot 1
	 * sits above the list.
	 */
	public static int topOffset = 100;
	/**
	 * cursor is an absolute list index and firstVisible is the first row of the window;
	 * handleInput moves the two together so the highlighted row stays inside the visibleRows drawn
	 * rows.
	 */
	public static int cursor = 0, itemCount = 1, firstVisible = 0, visibleRows = 0;
	/**
	 * Starts on the language list; -1 means the menu is inactive and paint returns at once.
	 */
	public static int state = 8;
	
	/**
	 * Each id n is loaded from resource "/" + (n + 1) + ".png", e.g. id 0 from "/1.png" and id 9
	 * from "/10.png"; slots not listed stay null unless filled elsewhere.
	 */
	private static final int[] imageIds = {0, 1, 4, 6, 7, 8, 9};
	/**
	 * Chosen in state 17, where row 0 gives false; in state 10 it decides between going on to the
	 * password screen and sending request 0.
	 */
	public static boolean hasLogin = false;
	/**
	 * Set after a successful action 4; from then on, entry 0 of state 12 goes to state 18 instead
	 * of sending again.
	 */
	public static boolean scoreSent = false;
	// per state: left soft key label, right soft key label, then the list entries
	public static final short[][] menuItems =
	{
		{-1, -1, 2, 4, 3, 5, 39, 7},
		{-1, 10, 26},
		{24, 25, 12, 13, 15},
		{-1, 25, 27},
		{22, 23, 29},
		{22, 25, 30},
		{22, 25, 65},
		{22, 25, 19, 20, 21},
		{-1, -1, -1, -1},
		{22, 25, 32},
		{22, 25, 40, -12, 42, -11},
		{22, -1, 41, -10},
		{22, 25, 44, 43, 39},
		{-1, 25, -13},
		{24, 25},
		{-1, -1, 8, 2, 4, 3, 5, 39, 7},
		{22, -1, 35},
		{24, 25, 45, 46},
		{-1, 25, 58},
		{-1, 25, 57},
		{60, 25, -14},
		{22, 25, -14}
	};
	
	// per state: target of the select key, target of the back key, then targets of the list entries
	public static final int[][] actionTargets =
	{
		{-1, -1, 7, 1, 2, 3, 12, 4},
		{-1, 0},
		{-1, 0},
		{-1, 0},
		{-1, 0},
		{-1, 0},
		{-1, 7},
		{6, 0},
		{0, -1}, 
		{-1, 0},
		{11, 0},
		{-1, -1},
		{-1, 0},
		{-1, 12},
		{-1, -1},
		{-1, -1, 6, 7, 1, 2, 3, 12, 4},
		{-1, -1},
		{-1, 12},
		{-1, 12},
		{-1, 12},
		{-1, 12},
		{11, 12}
	};

	/**
	 * searchPos is where extractValue starts its next search in the reply; parseResponse resets it
	 * to 0 so fields are read front to back.
	 */
	private static int
		highlightColor = 0xFFE400,
		searchPos = 0;
	
	/**
	 * Set when entry 0 of state 15 is chosen. While it is set, changeState turns a jump to 7 into
	 * a jump to 0, and starting from state 6 resumes at GameClock.stage + 1.
	 */
	public static boolean continueGame = false;
	/**
	 * Chooses the request state 14 sends: 5 to view a table when true, 2 to go on to submitting a
	 * score when false.
	 */
	private static boolean viewingTables = false;

	/**
	 * Loads the listed image slots, the font, the strings and the font image, then builds the
	 * highlight bar; a resource that fails to load is printed and leaves its slot empty.
	 */
	public static void loadImages()
	{
		
		for (int i = 0; i < MenuScreen.imageIds.length; i++)
		{
			try
			{
				MenuScreen.images[MenuScreen.imageIds[i]] = Image.createImage(BundleManager.rewriteResource("/" + (MenuScreen.imageIds[i] + 1) + ".png"));
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		AssetUtil.loadFont("f");
		AssetUtil.loadStrings("t");
		
		try
		{
		      AssetUtil.fontImage = Image.createImage(BundleManager.rewriteResource("/f.png"));
		}
		catch (final Exception exception)
		{
		      exception.printStackTrace();
		}
		
		// 960 pixels make one 48 by 20 bar; 0x80 in the alpha byte makes the grey half
		// transparent.
		final int[] pixels = new int[960];

		for (int i = 0; i < 960; i++)
		{
			pixels[i] = 0x80CCCCCC;
		}
		// Slot 2 pixels always replaced here by the generated highlight bar.
		MenuScreen.images[2] = Image.createRGBImage(pixels, 48, 20, true);

		System.gc();
	}

	/**
	 * Draws the tiled background, the list window with its highlight bar, the soft key labels, any
	 * wrapped message, the 3D scene in state 6 and the scroll glyphs, all from the static state.
	 */
	public static void paint(final Graphics graphics)
	{
		if (MenuScreen.state == -1)
		{
			return;
		}

		if ((MenuScreen.state == 0) || (MenuScreen.state == 15))
		{
			MenuScreen.topOffset = MenuScreen.images[1].getHeight() - 10;
		}
		else
		{
			MenuScreen.topOffset = 0;
		}
		// State 8 lists languages rather than menu entries, so its row count comes from languageCount,
		// less one when the first language is excluded; every other state has its list entries
		// after the two soft key slots.
		MenuScreen.itemCount = (MenuScreen.state == 8) ? MenuScreen.languageCount
				- (GameSettings.showFirstEntry ? 0 : 1)
				: MenuScreen.menuItems[MenuScreen.state].length - 2;
		
		// Rows of 20 pixels that fit below topOffset, less one row kept for the soft keys, capped
		// by itemCount; e.g. screen height 320 with offset 0 gives 15 rows, so a 5-entry list
		// shows all 5.
		MenuScreen.visibleRows = Math.min(
				(GameSettings.screenHeight - MenuScreen.topOffset) / 20 - 1,
				MenuScreen.itemCount);
		
		graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
		
		// One extra column and row of tiles covers the remainder when the screen size is not a
		// multiple of the tile size.
		for (int Y = 0; Y < GameSettings.screenHeight / MenuScreen.images[4].getHeight() + 1; Y++)
		{
			for (int X = 0; X < GameSettings.screenWidth / MenuScreen.images[4].getWidth() + 1; X++)
			{
				graphics.drawImage(MenuScreen.images[4], X
						* MenuScreen.images[4].getWidth(), Y
						* MenuScreen.images[4].getHeight(), Graphics.TOP
						| Graphics.LEFT);
			}
		}

		if ((MenuScreen.state == 0) || (MenuScreen.state == 15))
		{
			graphics.drawImage(MenuScreen.images[1], GameSettings.screenWidth / 2, 0,
					Graphics.TOP | Graphics.HCENTER);
		}

		// Centres the visibleRows * 20 pixel block in the space below topOffset, then moves it
		// down 5; e.g. height 320, offset 0 and 5 rows give 160 - 50 + 5 = 115.
		final int listY = GameSettings.screenHeight / 2 + MenuScreen.topOffset / 2
				- MenuScreen.visibleRows * 20 / 2 + 5;

		graphics.setColor(MenuScreen.highlightColor);

		// A single entry gets no highlight bar, but state 8 always gets one.
		if ((MenuScreen.itemCount > 1) || (MenuScreen.state == 8))
		{
			int cursorRow = MenuScreen.cursor - MenuScreen.firstVisible;

			// States 10 and 11 alternate label rows and framed input rows, so the bar sits on odd
			// rows: cursor 0 gives row 1 and cursor 1 gives row 3.
			if ((MenuScreen.state == 11) || (MenuScreen.state == 10))
			{
				cursorRow = MenuScreen.cursor * 2 + 1;
			}
			// Repeats the 48 pixel wide bar across the screen width.
			for (int X = 0; X < GameSettings.screenWidth / 48 + 1; X++)
			{
				graphics.drawImage(MenuScreen.images[2], X * 48, listY
						+ cursorRow * 20, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < MenuScreen.visibleRows; i++)
			{
				if (MenuScreen.state == 8)
				{
					// The text index is shifted by one when the first language is excluded,
					// matching the offset used for itemCount and for the choice made in state 8.
					AssetUtil.drawListEntry(graphics, 0, GameSettings.screenWidth / 2, listY + i
						* 20 + 10, 5, new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight }, i
							+ MenuScreen.firstVisible
							+ (GameSettings.showFirstEntry ? 0 : 1));
				}
				else
				{
					int[] clip = { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight };
					if (MenuScreen.state == 14)
					{
						// State 14 draws table names from the last reply instead of text ids,
						// since its menuItems row holds only placeholders.
						AssetUtil.drawText(graphics, AssetUtil.toText(MenuScreen.scoreNames[i
									+ MenuScreen.firstVisible]), GameSettings.screenWidth / 2, listY + i
								* 20 + 10, 5, clip, 0);
					}
					else
					{
						// negative ids below -1 are input fields and get a frame
						if (MenuScreen.menuItems[MenuScreen.state][i + 2 + MenuScreen.firstVisible] < -1)
						{
							graphics.setColor(0xAAAAAA);
							
							graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
							
							// The frame covers the middle four fifths of the width and 18 of the
							// row's 20 pixels.
							graphics.drawRect(GameSettings.screenWidth / 10, listY + i * 20 + 1, GameSettings.screenWidth * 4 / 5, 18);
						}
						AssetUtil.drawTextById(graphics, MenuScreen.menuItems[MenuScreen.state][i + 2
									+ MenuScreen.firstVisible], GameSettings.screenWidth / 2, listY + i * 20 + 10, 5, clip);
					}
				}
			}
		}
		// A label id of -1 means that soft key has no label; the left label is anchored
		// bottom-left and the right label bottom-right.
		if (MenuScreen.menuItems[MenuScreen.state][0] != -1)
		{
			AssetUtil.drawTextById(graphics, MenuScreen.menuItems[MenuScreen.state][0], 3, GameSettings.screenHeight
					- 3, 8, new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight });
		}
		if (MenuScreen.menuItems[MenuScreen.state][1] != -1)
		{
			AssetUtil.drawTextById(graphics, MenuScreen.menuItems[MenuScreen.state][1], GameSettings.screenWidth - 3,
					GameSettings.screenHeight - 3, 10, new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight });
		}
		if (AssetUtil.messageText != null)
		{
			int[] clip;
			// In state 6 the message is clipped to the lower half of the screen above the soft key
			// bar.
			if (MenuScreen.state == 6)
			{
				clip = new int[]{ 0, GameSettings.screenHeight / 2, GameSettings.screenWidth, GameSettings.screenHeight - AssetUtil.getSoftKeyBarHeight()};
			}
			else
			{
				clip = new int[]{ 0, 0, GameSettings.screenWidth, GameSettings.screenHeight - AssetUtil.getSoftKeyBarHeight() };
			}
			// drawWrapped returns the scroll position, which is stored back so the next frame
			// keeps it.
			AssetUtil.messageScroll = AssetUtil.drawWrapped(graphics, AssetUtil.messageText, AssetUtil.messageLines, AssetUtil.messageScroll, clip, 5, 0, 0);
		}
		if (MenuScreen.state == 6)
		{
			graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
			GameScene.render(graphics);
			AssetUtil.drawChar(graphics, 123, 10, GameSettings.screenHeight / 3, 5, GameClock.clip);
			AssetUtil.drawChar(graphics, 124, GameSettings.screenWidth - 10, GameSettings.screenHeight / 3, 5, GameClock.clip);
		}
        // Glyphs 125 and 126 go above the list and at the bottom of the screen when there are more
        // entries than rows shown.
        if (MenuScreen.itemCount > MenuScreen.visibleRows)
        {
			AssetUtil.drawChar(graphics, 125, GameSettings.screenWidth / 2, listY
					- 3, 5, GameClock.clip);
			AssetUtil.drawChar(graphics, 126, GameSettings.screenWidth / 2, GameSettings.screenHeight
					- 5, 5, GameClock.clip);
		}
	}

	/**
	 * Called once per tick: it first finishes any network request, then handles up/down scrolling,
	 * left/right value changes, select or fire, and back, clearing each key flag it consumes.
	 */
	public static void handleInput()
	{
		// While a request is still in flight the method returns before reading keys, so key
		// presses wait for a later call.
		if (RushClient.isRunning())
		{
			if (!RushClient.isDone())
			{
				return;
			}
			// Stops the client before reading the result, so each reply is handled only once.
			RushClient.stopRunning();

			if (RushClient.isSuccess())
			{
				MenuScreen.parseResponse();
				// Code "2" appends text 59 to the error text, and parseResponse has kept its url;
				// the state stays 13, where select opens that url.
				if (MenuScreen.errorCode.equals("2"))
				{
					AssetUtil.messageText = AssetUtil.toText(MenuScreen.errorText);
					AssetUtil.messageText = AssetUtil.appendText(AssetUtil.messageText, AssetUtil.getText(59), (byte)-2);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
				}
				else if (!MenuScreen.errorCode.equals("0"))
				{
					AssetUtil.messageText = AssetUtil.toText(MenuScreen.errorText);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
				}
				else
				{
					// On success the action picks what follows: 0 goes to 21, 1 authorizes and
					// goes to 12, 2 chains request 4, 3 lists tables in 14, 4 goes to 20, and 5
					// shows the first item.
					switch (RushClient.getAction())
					{
					case 0:
						loggedIn = true;
						AssetUtil.saveSettings();
						MenuScreen.changeState(21);
						break;
						
					case 1:
						loggedIn = true;
						authorized = true;
						// Value 16 is bit 4, the bit that state 6 tests for model cursor 5, since
						// it shifts by cursor - 1.
						GameClock.unlockedMask |= 16;
						AssetUtil.saveSettings();
						MenuScreen.changeState(12);
						break;
						
					case 2:
						MenuScreen.requestData(4);
						break;

					case 3:
						MenuScreen.changeState(14);
						break;
						
					case 4:
						scoreSent = true;
						MenuScreen.changeState(20);
						break;
						
					case 5:
						if (items != null && items.length != 0)
						{
							AssetUtil.messageText = AssetUtil.toText(items[0]);
							AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
						}
						else
						{
							AssetUtil.messageText = AssetUtil.toText("Пустая таблица");
							AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
						}
						break;
					}
				}
			}
			else
			{
				// A failed request shows text -13.
				AssetUtil.messageText = AssetUtil.getText(-13);
				AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
			}
		}

		if (MenuScreen.state == 6)
		{
			// Turns the car model 5 degrees about the vertical axis on each call while in state 6.
			GameScene.carGroup.postRotate(5.0f, 0.0f, 1.0f, 0.0f);
		}

		// Only rows with more than one list entry scroll; a length of 3 means one entry, shown as
		// a message.
		if (MenuScreen.menuItems[MenuScreen.state].length > 3)
		{
			if (GameSettings.keys[GameSettings.keyUp])
			{
				GameSettings.keys[GameSettings.keyUp] = false;

				// At the top of the window: if the window is also at the list top, wrap to the
				// last entry and scroll to the end; e.g. 8 entries in 5 rows give cursor 7 and
				// firstVisible 3.
				if (MenuScreen.cursor <= MenuScreen.firstVisible)
				{
					if (MenuScreen.firstVisible <= 0)
					{
						MenuScreen.cursor = MenuScreen.itemCount - 1;
						MenuScreen.firstVisible = Math.max(MenuScreen.itemCount
										- MenuScreen.visibleRows, 0);
					}
					else
					{
						MenuScreen.firstVisible--;
						MenuScreen.cursor--;
					}
				}
				else
				{
					MenuScreen.cursor--;
				}
			}
			if (GameSettings.keys[GameSettings.keyDown])
			{
				GameSettings.keys[GameSettings.keyDown] = false;
				
				// Inside the window the cursor steps down, or wraps to 0 at the last entry; at the
				// window bottom the window scrolls if entries remain, e.g. cursor 4, first 0
				// becomes 5 and 1, otherwise both go to 0.
				if (MenuScreen.cursor < MenuScreen.visibleRows
							+ MenuScreen.firstVisible - 1)
				{
					if (MenuScreen.cursor < MenuScreen.itemCount - 1)
					{
						MenuScreen.cursor++;
					}
					else
					{
						MenuScreen.cursor = 0;
					}
				}
				else
				{
					if (MenuScreen.firstVisible < MenuScreen.itemCount
								- MenuScreen.visibleRows)
					{
						MenuScreen.firstVisible++;
						MenuScreen.cursor++;
					}
					else
					{
						MenuScreen.cursor = 0;
						MenuScreen.firstVisible = 0;
					}
				}
			}
			// State 10 has two input fields among four rows, so the cursor is folded to 0 or 1;
			// state 11 has one field.
			if (MenuScreen.state == 10)
			{
				MenuScreen.cursor = MenuScreen.cursor % 2;
			}
			else if (MenuScreen.state == 11)
			{
				MenuScreen.cursor = 0;
			}
		}
		// In the options state, row 0 lowers the sound level and row 1 flips the toggle; in state
		// 6 the model choice cycles backwards through 1..5.
		if (GameSettings.keys[GameSettings.keyLeft])
		{
			GameSettings.keys[GameSettings.keyLeft] = false;
			switch (MenuScreen.state)
			{
				case 2:
					switch (MenuScreen.cursor)
					{
						case 0:
							MenuScreen.soundLevel--;
							if (MenuScreen.soundLevel < 0)
							{
								MenuScreen.soundLevel = 10;
							}
							SoundPlayer.applyVolume();
							break;
						case 1:
							optionToggled = !optionToggled;
							break;
						default:
							break;
					}
					break;
				case 6:
					MenuScreen.cursor--;
					if (MenuScreen.cursor < 1)
					{
						MenuScreen.cursor = 5;
					}
					((Mesh)GameScene.carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene.textures[MenuScreen.cursor]);
					// Describes model cursor with text 65 + cursor - 1 and, when its bit in
					// unlockedMask is clear, appends text 70 + cursor - 2; e.g. cursor 3 gives
					// text 67, tests bit 2 and appends text 71.
					AssetUtil.messageText = AssetUtil.getText(65 + MenuScreen.cursor - 1 );
					if ( ( (GameClock.unlockedMask >> MenuScreen.cursor - 1) & 1) == 0)
					{
						AssetUtil.messageText = AssetUtil.appendTextById(AssetUtil.messageText, 70 + MenuScreen.cursor - 2, (byte)-2);
					}
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
					break;
				default:
					break;
			}
		}
		if (GameSettings.keys[GameSettings.keyRight])
		{
			GameSettings.keys[GameSettings.keyRight] = false;
			switch (MenuScreen.state)
			{
				case 2:
					switch (MenuScreen.cursor)
					{
						case 0:
							MenuScreen.soundLevel++;
							MenuScreen.soundLevel = MenuScreen.soundLevel % 11;
							SoundPlayer.applyVolume();
							break;
						case 1:
							optionToggled = !optionToggled;
							break;
						default:
							break;
					}
					break;
				case 6:
					MenuScreen.cursor++;
					if (MenuScreen.cursor > 5)
					{
						MenuScreen.cursor = 1;
					}
					AssetUtil.messageText = AssetUtil.getText(65 + MenuScreen.cursor - 1 );
					if ( ( (GameClock.unlockedMask >> MenuScreen.cursor - 1) & 1) == 0)
					{
						AssetUtil.messageText = AssetUtil.appendTextById(AssetUtil.messageText, 70 + MenuScreen.cursor - 2, (byte)-2);
					}
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
					((Mesh)GameScene.carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene.textures[MenuScreen.cursor]);
					break;
				default:
					break;
			}
		}
		if ((GameSettings.keys[GameSettings.keyFire]) || (GameSettings.keys[GameSettings.keySelect]))
		{
			switch (MenuScreen.state)
			{
			case 0:
			case 15:
				MenuScreen.continueGame = false;
				// continueGame is set after changeState(6) runs, so that call does not see it;
				// state 6 then resumes the saved stage.
				if ((MenuScreen.cursor == 0) && (MenuScreen.state == 15))
				{
					MenuScreen.changeState(6);
					MenuScreen.continueGame = true;
					break;
				}

				if (MenuScreen.actionTargets[MenuScreen.state][MenuScreen.cursor + 2] == -1)
				{
					
					try
					{
						midlet.GameMidlet.instance.platformRequest(midlet.GameMidlet.externalUrl);
					}
					catch (final Exception exception)
					{
						Thread.yield();
						exception.printStackTrace();
					}
					finally
					{
						midlet.GameMidlet.instance.destroyApp(true);
						GameSettings.running = false;
					}
					break;
				}
				// List entries use targets from offset 2 of the row; e.g. entry 0 of state 0 leads
				// to state 7.
				MenuScreen.changeState(MenuScreen.actionTargets[MenuScreen.state][MenuScreen.cursor + 2]);
				break;
			case 2:
				switch (MenuScreen.cursor)
				{
					case 0:
					case 1:
						// Select on rows 0 and 1 acts as a right key press; the flag is read on
						// the next call, because the right key block has already run in this one.
						GameSettings.keys[GameSettings.keyRight] = true;
						break;
					case 2:
						MenuScreen.changeState(8);
						break;

					default:
						break;
				}
				break;
			case 4:
			case 16:
				// States 4 and 16 end the game loop.
				GameSettings.running = false;
				break;
			case 5:
				// State 5 runs MenuTask on its own thread so the menu loop keeps running.
				new Thread(new MenuTask()).start();
				break;
			case 6:
				// Only an scoreSent model starts the game. Otherwise the method returns at once, so
				// fire stays set and the message is left as it is.
				if ( ( (GameClock.unlockedMask >> MenuScreen.cursor - 1) & 1) == 1)
				{
					GameSettings.state = 1;
					
					if (continueGame)
					{
						// A resumed game starts one level past the saved stage and a new game at
						// 0; e.g. stage 4 gives level 5, and startStage receives 5 % 3 = 2.
						GameSettings.level = GameClock.stage + 1;
					}
					else
					{
						GameSettings.level = 0;
					}
					RaceController.selectedCar = MenuScreen.cursor;
					GameSettings.startStage(GameSettings.level % 3);
					// Setting -1 hands control to the game; paint then draws nothing and the code
					// after the switch skips the message update.
					MenuScreen.state = -1;
					break;
				}
				// Returning here skips the message update and the key clearing below, so fire
				// stays pressed.
				return;
            case 7:
				// The row index is the difficulty; the select target of state 7 then leads to
				// model choice in state 6.
				GameSettings.difficulty = MenuScreen.cursor;
				GameSettings.level = 0;
				GameClock.score = 0;
				// stage -1 marks that no game is in progress; states 9 and 0 check it.
				GameClock.stage = -1;
				MenuScreen.changeState(MenuScreen.actionTargets[MenuScreen.state][0]);
				break;
			case 8:
				// With the first language excluded, row 0 stands for language 1.
				AssetUtil.language = MenuScreen.cursor + (GameSettings.showFirstEntry ? 0 : 1);
				AssetUtil.saveSettings();
				MenuScreen.changeState(0);
				break;
			case 9:
				// A stage of 0 or more means a game is in progress and is resumed; otherwise the
				// user goes on to state 12.
				if (GameClock.stage >= 0)
				{
					GameSettings.state = 1;
					GameSettings.startStage(GameSettings.level % 3);
					MenuScreen.state = -1;
				}
				else
				{
					MenuScreen.changeState(12);
				}
				break;
			case 10:
				// Fire opens the text input for the field under the cursor; the select key moves
				// on, to the password screen if the user has a login or to request 0 if not.
				if (GameSettings.keys[GameSettings.keyFire])
				{
					if (cursor == 0)
					{
						NameInput2.show("Login:", login, 0);
					}
					else
					{
						NameInput2.show("Number:", number, 1);
					}
				}
				else
				{
					if (hasLogin)
					{
						MenuScreen.changeState(11);
					}
					else
					{
						requestData(0);
					}
				}
				break;
			case 11:
			{
				if (GameSettings.keys[GameSettings.keyFire])
				{
					NameInput2.show("Password:", password, 2);
				}
				else
				{
					// requestData has to come last, because it sets state 13; changeState(12) sets
					// the state first and would otherwise replace 13.
					MenuScreen.changeState(12);
					requestData(1);
				}
				break;
			}
			case 12:
				
				// An unlogged or unauthorized user goes to state 17. Otherwise entry 0 submits the
				// score, entry 1 views tables, and entry 2 opens a page and closes the
				// application.
				if (!loggedIn)
				{
					MenuScreen.changeState(17);
				}
				else
				{
					if (!authorized)
					{
						MenuScreen.changeState(17);
					}
					else
					{
						if (MenuScreen.cursor == 0)
						{
							// A score of zero or less goes to state 19 and a score already sent
							// goes to 18; otherwise the table list is requested for submitting.
							if (GameClock.score <= 0)
							{
								MenuScreen.changeState(19);
							}
							else
							{
								if (!scoreSent)
								{
									viewingTables = false;
									MenuScreen.requestData(3);
								}
								else
								{
									MenuScreen.changeState(18);
								}
							}
						}
						else if (MenuScreen.cursor == 1)
						{
							viewingTables = true;
							MenuScreen.requestData(3);
						}
						else
						{
							
							try
							{
								midlet.GameMidlet.instance.platformRequest("http://www.arcade-portal.example");
							}
							catch (final Exception exception)
							{
								Thread.yield();
								exception.printStackTrace();
							}
							finally
							{
								midlet.GameMidlet.instance.destroyApp(true);
								GameSettings.running = false;
							}						
						}
					}
				}
				break;
			case 13:
				// Opens the url taken from an error "2" reply, then destroys the application.
				if (MenuScreen.url != null)
				{
					
					try
					{
						midlet.GameMidlet.instance.platformRequest(MenuScreen.url);
					}
					catch (final Exception exception)
					{
						Thread.yield();
						exception.printStackTrace();
					}
					finally
					{
						midlet.GameMidlet.instance.destroyApp(true);
					}
				}
				break;
			case 14:
				// Both branches store the chosen table; request 2 fetches a key that is followed
				// by request 4, while request 5 fetches the table itself.
				if (!viewingTables)
				{
					MenuScreen.selectedIndex = MenuScreen.cursor;
					MenuScreen.requestData(2);
				}
				else
				{
					MenuScreen.selectedIndex = MenuScreen.cursor;
					MenuScreen.requestData(5);
				}
				break;
			case 17:
				// Row 0 means no existing login.
				hasLogin = MenuScreen.cursor != 0;
				MenuScreen.changeState(10);
				break;
			case 20:
				MenuScreen.requestData(5);
				break;
			default:
				// Any other state goes to its select target when it has one.
				if (MenuScreen.actionTargets[MenuScreen.state][0] != -1)
				{
					MenuScreen.changeState(MenuScreen.actionTargets[MenuScreen.state][0]);
				}
				break;
			}
			
			// menuItems has no row for state -1, so the message is updated only while the menu
			// stays active; a state with one entry shows that entry as its message.
			if (state != -1)
			{
				if (MenuScreen.menuItems[MenuScreen.state].length == 3)
				{
					AssetUtil.messageText = AssetUtil.getText(MenuScreen.menuItems[MenuScreen.state][2]);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
				}
				else
				{
					AssetUtil.messageText = null;
				}
			}

			// Entering state 6 sets up the scene and moves the cursor to model 1, replacing the 0
			// that changeState set.
			if (MenuScreen.state == 6)
			{
				GameScene.initGame();
				GameScene.carGroup.setOrientation(135.0f, 0, 1, 0);
				MenuScreen.cursor = 1;
			}
			// Clearing both flags makes one press act once.
			GameSettings.keys[GameSettings.keyFire] = false;
			GameSettings.keys[GameSettings.keySelect] = false;
		}
		else if (GameSettings.keys[GameSettings.keyBack])
		{
			// Back saves settings when leaving the options state, moves to the back target when
			// there is one, and resets the message the same way select does.
			GameSettings.keys[GameSettings.keyBack] = false;
			switch (MenuScreen.state)
			{
				case 2:
					AssetUtil.saveSettings();
					break;
				default:
					break;
			}
			if (MenuScreen.actionTargets[MenuScreen.state][1] != -1)
			{
				MenuScreen.changeState(MenuScreen.actionTargets[MenuScreen.state][1]);
			}
			if (MenuScreen.menuItems[MenuScreen.state].length == 3)
			{
				AssetUtil.messageText = AssetUtil.getText(MenuScreen.menuItems[MenuScreen.state][2]);
				AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
			}
			else
			{
				AssetUtil.messageText = null;
			}
		}
	}
	
	/**
	 * Starts client action id and shows state 13 until handleInput sees the client finish.
	 */
	private final static void requestData(int id)
	{
		RushClient.start2(id);
		MenuScreen.state = 13;
	}
	
	/**
	 * Reads fields in the order they appear in the reply, because each extractValue call moves
	 * searchPos past the value it returned.
	 */
	private final static void parseResponse()
	{
		MenuScreen.searchPos = 0;
		MenuScreen.errorCode = MenuScreen.extractValue("error");
		MenuScreen.errorText = MenuScreen.extractValue("error_text");
		if (MenuScreen.errorCode.equals("2"))
		{
			MenuScreen.url = MenuScreen.extractValue("url");
		}
		else
		{
			MenuScreen.url = null;
		}
		if (MenuScreen.errorCode.equals("0"))
		{
			switch (RushClient.getAction())
			{
				case 0:
					break;
				case 1:
					break;
				case 2:
					MenuScreen.key = MenuScreen.extractValue("key");
					break;
				case 3:
					// Replaces the placeholder row of state 14 with labels 24 and 25 plus
					// tableCount zero entries, so paint's itemCount equals the number of tables
					// while names come from scoreNames.
					final int tableCount = MenuScreen.countOccurrences("score_table");
					MenuScreen.scoreNames = new String[tableCount];
					MenuScreen.scoreIds = new String[tableCount];
					final short[] tableItems = new short[tableCount + 2];
					tableItems[0] = 24;
					tableItems[1] = 25;
					MenuScreen.menuItems[14] = tableItems;
					for (int i = 0; i < tableCount; i++)
					{
						// id and name are read alternately, so each table's id must come before
						// its name in the reply.
						MenuScreen.scoreIds[i] = MenuScreen.extractValue("id");
						MenuScreen.scoreNames[i] = MenuScreen.extractValue("name");
					}
					break;
				case 4:
					break;
				case 5:
					// Each item starts with the selected table's name and a blank line, then gets
					// one line per "position" field until none is left; e.g. position 1, user_name
					// A, score 50 appends "1. A 50".
					MenuScreen.items = new String[MenuScreen.countOccurrences("item")];
					for (int i = 0; i < MenuScreen.items.length; i++)
					{
						MenuScreen.items[i] = "";
						MenuScreen.items[i] = new StringBuffer()
							.append(MenuScreen.items[i]).append(MenuScreen.scoreNames[MenuScreen.selectedIndex]).append("\n\n").toString();
						
						for ( ; ; )
						{
							final String position = MenuScreen.extractValue("position");
							if (position.equals("Error"))
							{
								break;
							}
							MenuScreen.items[i] 
									= new StringBuffer().append(MenuScreen.items[i]).append(position).toString();
							MenuScreen.items[i] 
									= new StringBuffer().append(MenuScreen.items[i]).append(". ").append(MenuScreen.extractValue("user_name")).toString();
							MenuScreen.items[i] 
									= new StringBuffer().append(MenuScreen.items[i]).append(" ").append(MenuScreen.extractValue("score")).append("\n").toString();
						}
					}
					break;
			}
		}
	}

	// Returns the next single-quoted value after key in the response, or "Error" if there is none.
	private final static String extractValue(final String key)
	{
		final String response = RushClient.getResponse();
		// Because "error" also occurs inside "error_text", the order of calls matters; e.g. in
		// "error='0' error_text='x'", key error is at 0, the quotes are at 6 and 8, the result is
		// "0" and searchPos becomes 8.
		final int keyIndex = response.indexOf(key, MenuScreen.searchPos);
		final int index = response.indexOf("'", keyIndex);
		final int endIndex = response.indexOf("'", index + 1);

		// A missing key makes the quote search start at index 0, so only the -1 checks keep a
		// stray value from being returned.
		if ( (keyIndex == -1) || (endIndex == -1))
		{
			return "Error";
		}
		MenuScreen.searchPos = endIndex;
		return response.substring(index + 1, endIndex).trim();
	}
	
	// Counts the numbered keys key0, key1, ... present in the response.
	private final static int countOccurrences(final String key)
	{
		// Searches the whole reply regardless of searchPos and stops at the first missing number;
		// e.g. item0 and item1 present but item2 absent gives 2.
		final String response = RushClient.getResponse();
		int i = 0;
		while (response.indexOf( (new StringBuffer().append(key).append(i).toString())) != -1)
		{
			i++;
		}
		return i;
	}

	/**
	 * Switches the menu state, resetting the scroll window and cursor, starting or stopping the
	 * music, and setting the message for single-entry states.
	 */
	public final static void changeState(final int newState)
	{
		MenuScreen.firstVisible = 0;
		
		int targetState = newState;
		if ((targetState == 7) && (MenuScreen.continueGame))
		{
			targetState = 0;
		}
		// Music is chosen from targetState before state 0 is mapped to 15, so the resume menu
		// plays it too.
		if (targetState == 0)
		{
			SoundPlayer.play(0);
		}
		else
		{
			SoundPlayer.stop();
		}
		// A stage of 0 or more means a game is in progress, so the main menu is shown in its
		// resume form, state 15.
		if ((targetState == 0) && (GameClock.stage >= 0))
		{
			MenuScreen.state = 15;
		}
		else
		{
			MenuScreen.state = targetState;
		}
		MenuScreen.cursor = 0;
		if (MenuScreen.menuItems[MenuScreen.state].length == 3)
		{
			AssetUtil.messageText = AssetUtil.getText(MenuScreen.menuItems[MenuScreen.state][2]);
			AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
		}
		else
		{
			AssetUtil.messageText = null;
		}

		// Model choice starts on model 1, whose text is 65.
		if (MenuScreen.state == 6)
		{
			AssetUtil.messageText = AssetUtil.getText(65 );
			AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth * 9 / 10);
		}
	}

	/**
	 * Opens an sms: connection to number and sends message as a text; it returns true only when
	 * send returns, and any exception gives false.
	 */
	public static boolean sendSms( final String number, final String message )
   	{
		Connection connection = null;
		MessageConnection messageconnection = null;
       try
       {
    	   connection = Connector.open(new StringBuffer().append("sms://").append(number).toString());
           if (connection != null)
           {
           	messageconnection = (MessageConnection)connection;
			   TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
               textmessage.setPayloadText(String.valueOf(message));
               textmessage.setAddress(new StringBuffer().append("sms://").append(number).toString());
               messageconnection.send(textmessage);
               return true;
           }
       }
       catch(Exception e)
       {
       }
       finally
       {
       	// Both variables refer to the same connection, or are null when open failed; each close is
       	// guarded so a null or a second close is ignored.
       	try
       	{
       		messageconnection.close();
       	}
       	catch(NullPointerException e)
       	{
       		
       	}
       	catch(Exception e)
       	{

       	}
       	
       	try
       	{
       		connection.close();
       	}
       	catch(NullPointerException e)
       	{
       		
       	}
       	catch(Exception e)
       	{
       		
       	}
       	
       }
       return false;
   	}
		
}
