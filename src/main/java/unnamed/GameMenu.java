package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Handles user interface, input and supports network requests
 * 
 */
public final class GameMenu{
	/**
	 * Replaced by the response's key value after a successful request of type 2.
	 */
	public static String key="abs";
	/**
	 * errorCode comes from every parsed response; url is kept only when that code is "2" and is
	 * opened on screen 13.
	 */
	private static String errorCode, url;
	/**
	 * Shown as the message whenever a parsed response has a non-zero error code.
	 */
	public static String errorText;
	/**
	 * items is built by request type 5, one string per numbered item entry; names holds table
	 * names from type 3 and is drawn as the rows of screen 14.
	 */
	private static String[] items, names;
	/**
	 * Filled in step with names, one id per table.
	 */
	public static String[] ids;
	/**
	 * loggedIn is set after request 0 succeeds and authorized after request 1; screen 12 sends the
	 * user to screen 17 unless both are true.
	 */
	public static boolean loggedIn=false, authorized=false;
	/**
	 * Row chosen on screen 14; parseResponse puts names[selectedRow] at the head of each type 5
	 * item.
	 */
	public static int selectedRow;

	
	/**
	 * Kept in 0..10 and wraps at both ends: left from 0 gives 10, right from 10 gives 11 % 11 = 0.
	 */
	public static int volume=4;
	/**
	 * Toggled by left, right or select on row 1 of screen 2.
	 */
	public static boolean optionFlag=false;

	/** User credentials */
	public static String login="", phoneNumber="", password="";

	
	/**
	 * Row count source for screen 8 instead of screenItems.
	 */
	public static int languageCount=0;
	/** User interface graphics */
	public static Image images[]=new Image[10];
	/** Height of the header image area */
	public static int headerHeight=100;
	/** Selected menu item */
	public static int 	cursor=0, itemCount=1, scrollOffset=0, visibleRows=0;

	/**
	 * Index into screenItems and screenTransitions; -1 makes paint return without drawing.
	 */
	public static int screen=8;

	/**
	 * Set on screen 17; when true, submitting screen 10 goes to the password screen 11 instead of
	 * sending request 0.
	 */
	public static boolean loginRequired=false;
	/**
	 * Set after request 4 succeeds, so row 0 of screen 12 then goes to screen 18 instead of
	 * requesting again.
	 */
	public static boolean scoreSent=false;
	
	/** 
	 * Interface screens description: 
	 * first element - left soft key text id, 
	 * second element - right soft key text id, 
	 * next elements - item text ids (values below -1 are drawn framed)
	 */
	public static final short[][] screenItems={
		{-1,-1,2,4,3,5,39,7},
		{-1,10,26},
		{24,25,12,13,15},
		{-1,25,27},
		{22,23,29},
		{22,25,30},
		{22,25,65},
		{22,25,19,20,21},
		{-1,-1,-1,-1},
		{22,25,32},
		{22,25,40,-12,42,-11},
		{22,-1,41,-10},
		{22,25,44,43,39},
		{-1,25,-13},
		{24,25},
		{-1,-1,8,2,4,3,5,39,7},
		{22,-1,35},
		{24,25,45,46},
		{-1,25,58},
		{-1,25,57},
		{60,25,-14},
		{22,25,-14}
	};
	
	/** Navigation info: first element - screen on selection, second - screen on back key, next elements - screen per item */
	public static final int[][] screenTransitions={
		{-1,-1,7,1,2,3,12,4},
		{-1,0},
		{-1,0},
		{-1,0},
		{-1,0},
		{-1,0},
		{-1,7},
		{6,0},
		{0,-1},
		{-1,0},
		{11,0},
		{-1,-1},
		{-1,0},
		{-1,12},
		{-1,-1},
		{-1,-1,6,7,1,2,3,12,4},
		{-1,-1},
		{-1,12},
		{-1,12},
		{-1,12},
		{-1,12},
		{11,12}
	};
	
	/**
	 * Color set on the Graphics before the list is drawn.
	 */
	private static int highlightColor=0xFFE400;
	
	/**
	 * Search start for extractValue; parseResponse resets it to 0 and each found value moves it
	 * past its closing quote.
	 */
	private static int parsePos=0;
	/**
	 * Set when row 0 of screen 15 is chosen; a resumed game starts after finishedLevel, and
	 * setScreen turns screen 7 into screen 0.
	 */
	public static boolean resumeMode=false;
	/**
	 * Distinguishes viewing tables (row 1 of screen 12) from submitting a score (row 0), which
	 * decides whether a screen 14 choice runs request 5 or 2.
	 */
	private static boolean viewingTables=false;

	/** Indices of the interface images to load */
	private static final int[] imageIndices={0,1,4,6,7,8,9};
	/**
	 * Loads interface images
	 */
	public static void loadImages(){
		// Files are named by index plus one, so index 0 loads "/1.png"; a failed load is logged
		// and leaves that slot null.
		for(int i=0;i<imageIndices.length;i++){
			try{
				images[imageIndices[i]]=Image.createImage(BundleManager.rewriteResource("/"+(imageIndices[i]+1)+".png"));
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		AssetUtil.loadFont("f");
		AssetUtil.loadStrings("t");
		try{
			AssetUtil.fontImage=Image.createImage(BundleManager.rewriteResource("/f.png"));
		}catch(Exception e){
			e.printStackTrace();
		}
		// 960 = 48 x 20 pixels of half-transparent grey form images[2], the cursor bar that paint
		// tiles across the screen width.
		final int[] pixels=new int[960];
		for(int i=0;i<960;i++){
			pixels[i]=0x80CCCCCC;
		}
		images[2]=Image.createRGBImage(pixels,48,20,true);

		// free up extra memory
		System.gc();
	}

	/**
	 * Renders user interface
	 * @param graphics
	 */
	public static void paint(final Graphics graphics){

		// While a race runs the menu is hidden and draws nothing.
		if(screen==-1)return;
		
		// Background
		if(screen==0||screen==15)headerHeight=(images[1].getHeight()-10);
		else headerHeight=0;
		// Screen 8 counts entries from languageCount and drops the first one when it is hidden:
		// languageCount 5 with showFirstEntry false gives 4 rows. Other screens count items after the
		// two soft-key ids.
		itemCount=(screen==8?languageCount-(GameSettings.showFirstEntry?0:1):screenItems[screen].length-2);
		// Rows are 20 px, and one row is left for the soft-key bar. A 320 px screen with no header
		// gives min(15, itemCount).
		visibleRows=Math.min((GameSettings.screenHeight-headerHeight)/20-1,itemCount);
		// The clip is reset to the whole screen because earlier drawing may have narrowed it.
		graphics.setClip(0,0,GameSettings.screenWidth,GameSettings.screenHeight);
		// The +1 covers a partial tile at the edge: a 240 px width with 64 px tiles draws 240/64+1
		// = 4 columns, covering 256 px.
		for(int y=0;y<GameSettings.screenHeight/images[4].getHeight()+1;y++){
			for(int x=0;x<GameSettings.screenWidth/images[4].getWidth()+1;x++){
				graphics.drawImage(images[4], x*images[4].getWidth(), y*images[4].getHeight(), 0);
			}
		}

		if(screen==0||screen==15)graphics.drawImage(images[1],GameSettings.screenWidth/2,0,Graphics.HCENTER|Graphics.TOP);
		// Centres the list block in the space below the header: height 320, no header and 5 rows
		// gives 160+0-50+5 = 115.
		final int listOriginY=(GameSettings.screenHeight/2)+(headerHeight/2)-(visibleRows*20)/2+5;
		graphics.setColor(highlightColor);
		// A single-item screen shows its item as wrapped message text instead, so no list is
		// drawn; screen 8 is always drawn as a list.
		if(itemCount>1||screen==8){
			// cursorRow is the cursor's position within the visible window.
			int cursorRow=cursor-scrollOffset;

			// Screens 10 and 11 interleave labels with framed fields, so the bar sits on odd rows:
			// on screen 10 cursor 0 lights row 1 (id -12) and cursor 1 lights row 3 (id -11).
			if(screen==11||screen==10){cursorRow=(cursor<<1)+1;}
			for(int x=0;x<GameSettings.screenWidth/48+1;x++){
				graphics.drawImage(images[2], (x*48),listOriginY+(cursorRow)*20,0);
			}
			for(int i=0;i<visibleRows;i++){
				// Screen 8 entries are shifted by one when the first entry is hidden, matching the
				// language index chosen on selection.
				if(screen==8){
					AssetUtil.drawListEntry
					(graphics,0,GameSettings.screenWidth/2,listOriginY+(i)*20+10,5,new int[]{0,0,GameSettings.screenWidth,GameSettings.screenHeight},i+scrollOffset+(GameSettings.showFirstEntry?0:1));
				}else{
					int[] clip={0,0,GameSettings.screenWidth,GameSettings.screenHeight};
					// Screen 14 rows come from server table names, not text ids.
					if(screen==14){
						AssetUtil.drawText
						(graphics,AssetUtil.toText(names[i+scrollOffset]),GameSettings.screenWidth/2,listOriginY+(i)*20+10,5,clip, 0);
					}else{
						// An id below -1 gets a grey frame starting a tenth of the width in, four
						// fifths wide and 18 px tall inside its 20 px row.
						if(screenItems[screen][i+2+scrollOffset]<-1){
							graphics.setColor(0xAAAAAA);
							graphics.setClip(0,0,GameSettings.screenWidth,GameSettings.screenHeight);
							graphics.drawRect(GameSettings.screenWidth/10,listOriginY+(i)*20+1,GameSettings.screenWidth*4/5,18);
						}
						AssetUtil.drawTextById(graphics,screenItems[screen][i+2+scrollOffset],GameSettings.screenWidth/2,listOriginY+(i)*20+10,5,clip);
					}
				}
			}
		}
		// Soft-key labels sit in the bottom corners; -1 means that key has no label.
		if(screenItems[screen][0]!=-1){
			AssetUtil.drawTextById(graphics,
				screenItems[screen][0]
				,3,GameSettings.screenHeight-3,8,new int[]{0,0,GameSettings.screenWidth,GameSettings.screenHeight});
		}
		if(screenItems[screen][1]!=-1){
			AssetUtil.drawTextById(graphics,
				screenItems[screen][1]
				,GameSettings.screenWidth-3,GameSettings.screenHeight-3,10,new int[]{0,0,GameSettings.screenWidth,GameSettings.screenHeight});
		}
		 
		// drawWrapped returns the updated scroll position, which is stored back; on screen 6 the
		// text is kept to the lower half so the 3D car shows above it.
		if(AssetUtil.messageText!=null){
			int[] clip=null;
			if(screen==6){
				clip=new int[] {0, GameSettings.screenHeight/2,GameSettings.screenWidth,GameSettings.screenHeight-AssetUtil.getSoftKeyBarHeight()};
			}else 				clip=
				new int[] {0, 0,GameSettings.screenWidth,GameSettings.screenHeight-AssetUtil.getSoftKeyBarHeight()};
			
			AssetUtil.messageScroll
			=
			AssetUtil.drawWrapped
			(graphics, AssetUtil.messageText, AssetUtil.messageLines, AssetUtil.messageScroll, clip, 5, 0, 0);
		}

			// Screen 6 draws the car scene over the menu plus glyphs 123 and 124 at the left and
			// right edges, a third of the way down.
			if(screen==6){
			graphics.setClip(0,0,GameSettings.screenWidth,GameSettings.screenHeight);
			GameScene2.render(graphics);
			AssetUtil.drawChar
			(graphics, 123, 10,GameSettings.screenHeight/3,5,RaceController.screenRect);
			AssetUtil.drawChar
			(graphics, 124, GameSettings.screenWidth-10,GameSettings.screenHeight/3,5,RaceController.screenRect);

		}
		
		// Arrows appear only when the list has more items than fit on screen.
		if(itemCount>visibleRows){
			// Scroll up/down arrows
			AssetUtil.drawChar
			(graphics, 125, GameSettings.screenWidth/2,listOriginY-3,5,RaceController.screenRect);
			AssetUtil.drawChar
			(graphics, 126, GameSettings.screenWidth/2,GameSettings.screenHeight-5,5,RaceController.screenRect);
		}
		
	}

	/**
	 * Processes input and states / renders user interface
	 */
	public static void handleInput(){
		// While a request is pending the method returns here, so no key is consumed and pressed
		// flags stay set until it finishes.
		if(ServerRequest.isBusy()){
			// wait until the running request is finished
			if(!ServerRequest.isFinished())return;
			ServerRequest.clearBusy();
			if(ServerRequest.isSuccess()){
				parseResponse();

				// Error code "2" shows errorText followed by text 59; parseResponse has also kept
				// the url that screen 13 opens on selection.
				if(errorCode.equals("2")){
					AssetUtil.messageText
					=
					AssetUtil.toText
					(errorText);
					AssetUtil.messageText =
					AssetUtil.appendText(AssetUtil.messageText, AssetUtil.getText(59),(byte)-2);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText,
						GameSettings.screenWidth*9/10);
				}else if(!errorCode.equals("0")){
					AssetUtil.messageText
					=
					AssetUtil.toText
					(errorText);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText,
						GameSettings.screenWidth*9/10);
				}else{
					// Code "0" continues by request type.
					switch(ServerRequest.getRequestType()){
					case 0:
						loggedIn=true;
						AssetUtil.saveSettings();
						setScreen(21);
						break;
					case 1:
						loggedIn=true;
						authorized=true;
						// Sets bit 4, the bit that screen 6 tests for its fifth car (cursor 5
						// tests bit 5-1 = 4).
						RaceController.unlockedMask|=16;
						AssetUtil.saveSettings();
						setScreen(12);
						break;
					case 2:
						// Type 2 has already stored key, and chains straight into request 4.
						runTask(4);
						break;
					case 3:
						setScreen(14);
						break;
					case 4:
						scoreSent=true;
						setScreen(20);
						break;
					case 5:
						// Only items[0] is shown; with no items a fixed message is shown instead.
						if(items!=null){
							if(items.length!=0){
								AssetUtil.messageText
								=
								AssetUtil.toText
								(items[0]);
								AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
							}else{
								AssetUtil.messageText
								=
								AssetUtil.toText
								("\u041f\u0443\u0441\u0442\u0430\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u0430");
								AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
							}
						}else{
							AssetUtil.messageText
							=
							AssetUtil.toText
							("\u041f\u0443\u0441\u0442\u0430\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u0430");
							AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
						}
					}
				}
			}else{
					// A failed request shows text -13 in place of a server message.
					AssetUtil.messageText
					=
						AssetUtil.getText
						(-13);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText,GameSettings.screenWidth*9/10);
			}
		}

		// The preview car turns 5 degrees about the Y axis on each call.
		if(screen==6){
			GameScene2.carGroup.postRotate(5.0f, 0, 1.0f, 0);
		}

		// Up and down act only on screens with at least two rows (more than the two soft-key ids
		// plus one item).
		if(screenItems[screen].length>3){
			if(GameSettings.keys[GameSettings.keyUp]){
				GameSettings.keys[GameSettings.keyUp]=false;
				// Up from the first row wraps to the last and scrolls so the last rows show: 8
				// items and 5 visible rows gives cursor 7, scrollOffset 3.
				if(cursor<=scrollOffset){
					if(scrollOffset<=0){
						cursor=itemCount-1;
						scrollOffset=Math.max(itemCount-visibleRows, 0) ;
					}else{
						scrollOffset--;
						cursor--;
					}
				}else cursor--;
			}
			if(GameSettings.keys[GameSettings.keyDown]){
				GameSettings.keys[GameSettings.keyDown]=false;
				// Down moves inside the window, scrolls when the cursor is on the last visible
				// row, and wraps to the top after the last item.
				if(cursor<(scrollOffset+visibleRows-1)){
					if(cursor<(itemCount-1)){
						cursor++;
					}else cursor=0;
				}else{
					if(scrollOffset<(itemCount-visibleRows)){
						scrollOffset++;
						cursor++;
					}else{
						cursor=0;
						scrollOffset=0;
					}
				}
			}
			
			// Screen 10 has two fields, so the cursor is kept to 0 or 1; screen 11 has only the
			// password field.
			if(screen==10){

				cursor=(cursor)%2;
			}else{
				if(screen==11){

					cursor=0;
				}
			}
		}
		
		if(GameSettings.keys[GameSettings.keyLeft]){
			GameSettings.keys[GameSettings.keyLeft]=false;
			switch(screen){
				case 2:
					switch(cursor){
						case 0:
							--volume;
							if(volume<0)
								volume=10;
							SoundPlayer.applyVolume();
							break;
						case 1:
							optionFlag=!optionFlag;	
							break;
					}
					break;
				
				// On screen 6 the cursor runs 1..5, wrapping from 1 to 5; text 65+cursor-1 names
				// the car, and a clear bit cursor-1 in unlockedMask appends text 70+cursor-2, so
				// cursor 3 shows text 67 and, if bit 2 is clear, text 71.
				case 6:
					cursor--;
					if(cursor<1)cursor=5;
					
					((Mesh)GameScene2.carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene2.textures[cursor]);
					AssetUtil.messageText
					=
					AssetUtil.getText
					(65+cursor-1);
					if(((RaceController.unlockedMask>>(cursor-1))&1)==0){
						AssetUtil.messageText =
						AssetUtil.appendTextById(AssetUtil.messageText, 70+cursor-2,(byte)-2);
					}
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
					break;
			}

		}
		if(GameSettings.keys[GameSettings.keyRight]){
			GameSettings.keys[GameSettings.keyRight]=false;
			switch(screen){
				case 2:
					switch(cursor){
						case 0:
							// Wraps 10 up to 0.
							volume++;
							volume=volume%11;
							SoundPlayer.applyVolume();
							break;
						case 1:
							optionFlag=!optionFlag;	
							break;
					}
					break;
				
				case 6:
					cursor++;
					if(cursor>5)cursor=1;

					AssetUtil.messageText
					=
					AssetUtil.getText
					(65+cursor-1);
					if(((RaceController.unlockedMask>>(cursor-1))&1)==0){
						AssetUtil.messageText =
						AssetUtil.appendTextById(AssetUtil.messageText, 70+cursor-2,(byte)-2);
					}
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
					
					((Mesh)GameScene2.carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene2.textures[cursor]);
					break;
			}
		}
		if(GameSettings.keys[GameSettings.keyFire]||GameSettings.keys[GameSettings.keySelect]){
			// Menu selection
			switch(screen){
				case 0:
				case 15: 
					// Choosing any row clears resumeMode; only row 0 of screen 15 sets it again.
					resumeMode=false;
					if(cursor==0&&screen==15){
						setScreen(6);
						resumeMode=true;
					}else{
						// A -1 target opens externalUrl and then ends the application; the finally
						// block ends it even if the request throws.
						if(screenTransitions[screen][cursor+2]==-1){
							try{
								midlet.GameMidlet.instance.platformRequest(midlet.GameMidlet.externalUrl);
							}catch(final Exception e){
								Thread.yield();
								e.printStackTrace();
							}finally{
								midlet.GameMidlet.instance.destroyApp(true);
								GameSettings.running=false;
							}
						}else{
							setScreen(screenTransitions[screen][cursor+2]);
						}
					}
					break;
				// Selecting rows 0 or 1 sets the right-key flag, which acts on the next call
				// because the right-key branch runs before this one; row 2 opens the language
				// list.
				case 2:
					switch(cursor){
						case 0:
						case 1:
							GameSettings.keys[GameSettings.keyRight]=true;
							break;
						case 2:
							setScreen(8);
							break;
					}
					break;
				// Screens 4 and 16 stop the main loop.
				case 4:
				case 16:
					GameSettings.running=false;
					break;
				// MenuTask runs on its own thread so this call is not held up.
				case 5:
					new Thread(new MenuTask()).start();
					break;
				case 6:
					if((RaceController.unlockedMask>>(cursor-1)&1)==1){
						GameSettings.state=1;
						if(resumeMode){
							// A resumed game continues at the stage after finishedLevel; a new game
							// starts at level 0, and startStage receives level modulo 3.
							GameSettings.level=RaceController.finishedLevel+1;
						}else GameSettings.level=0;
						// selectedCar is the cursor value 1..5 chosen on screen 6.
						RaceController.selectedCar=cursor;
						GameSettings.startStage(GameSettings.level%3);
						// Hides the menu so paint and later selection handling skip it.
						screen=-1;
						break;
					}
					// locked item: leave the keys pressed and skip the screen update
					return;
				// The chosen row becomes the difficulty and a new game is reset before moving to
				// the car selection screen that screenTransitions lists for screen 7.
				case 7:
					GameSettings.difficulty=cursor;
					GameSettings.level=0;
					RaceController.totalScore=0;
					// finishedLevel -1 marks no game in progress, so setScreen(0) shows screen 0
					// rather than 15.
					RaceController.finishedLevel=-1;
					setScreen(screenTransitions[screen][0]);
					break;
					
				// Stores the language index, adding one when the first entry is hidden, and saves
				// it.
				case 8:
					AssetUtil.language=cursor+(GameSettings.showFirstEntry?0:1);
					AssetUtil.saveSettings();
					setScreen(0);
					break;
					
				// Continues a running game when finishedLevel is set; otherwise goes to screen 12.
				case 9:
					if(RaceController.finishedLevel>=0){
						GameSettings.state=1;
						GameSettings.startStage(GameSettings.level%3);
						screen=-1;
					}else setScreen(12);
					break;
				// The fire key edits the selected field through NameInput with mode 0 or 1; the
				// select key submits.
				case 10:
					
					if(GameSettings.keys[GameSettings.keyFire]){
						if(cursor==0){
							NameInput.showInput("Login:", login, 0);
						}else NameInput.showInput("Number:", phoneNumber, 1);
					}else{
						// Logging in needs the password first, so it goes through screen 11 before
						// the request.
						if(loginRequired){
							setScreen(11);
							break;
						}
						runTask(0);
					}
					break;
					
				// The fire key edits the password with mode 2; select sends request 1, and runTask
				// replaces screen 12 with 13, so setScreen here only resets cursor, offset and
				// sound.
				case 11:
					if(GameSettings.keys[GameSettings.keyFire]){
						NameInput.showInput("Password:", password, 2);
					}else{
						setScreen(12);
						runTask(1);
					}
					break;
				// Both loggedIn and authorized are needed before any row of screen 12 acts.
				case 12:
					if(!loggedIn){
						setScreen(17);
						break;
					}
					if(!authorized){
						setScreen(17);
						break;
					}
					// Row 0 submits a score: a score of zero or less goes to screen 19, an unsent
					// score first fetches the table list, and a sent one goes to screen 18; row 1
					// fetches the list for viewing; other rows open a web page and end the
					// application.
					if(cursor==0){
						if(RaceController.totalScore<=0){
							setScreen(19);
							break;
						}
						if(!scoreSent){
							viewingTables=false;
							runTask(3);
						}else setScreen(18);
					}else if(cursor==1){
						viewingTables=true;
						runTask(3);
					}else{
						try{
							midlet.GameMidlet.instance.platformRequest("http://portal.example");
						}catch(final Exception e){
							Thread.yield();
							e.printStackTrace();
						}finally{
							midlet.GameMidlet.instance.destroyApp(true);
							GameSettings.running=false;
						}
					}
					break;
				case 17:
					// Row 0 registers; any other row logs in and asks for the password afterward.
					loginRequired=(cursor!=0);
					setScreen(10);
					break;
				// Opens the url kept from an error "2" response, then ends the application.
				case 13:
					if(url!=null){			
						try{
							midlet.GameMidlet.instance.platformRequest(url);
						}catch(final Exception e){
							Thread.yield();
							e.printStackTrace();
						}finally{
							midlet.GameMidlet.instance.destroyApp(true);
						}
					}
					break;
				// Viewing fetches the chosen table's contents with request 5; otherwise request 2
				// starts the chain that ends with request 4.
				case 14:
					selectedRow=cursor;
					if(viewingTables){
						runTask(5);
					}else runTask(2);
					break;
				// After a score is sent, selection fetches the table contents.
				case 20:
					runTask(5);
					break;
				default:
					if(screenTransitions[screen][0]!=-1)
						setScreen(screenTransitions[screen][0]);
					break;
			}
			// Screens holding exactly one item show it as wrapped message text; others clear the
			// message.
			if(screen!=-1){
				if(screenItems[screen].length==3){
					AssetUtil.messageText
					=
					AssetUtil.getText
					(screenItems[screen][2]);
					AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
				}else AssetUtil.messageText=null;
			}
			// On entering screen 6 the scene starts, the car faces 135 degrees about the Y axis,
			// and cursor 1 selects the first car.
			if(screen==6){
				GameScene2.startGame();
				GameScene2.carGroup.setOrientation(45.0f+90.0f, 0.0f, 1.0f, 0.0f);
				cursor=1;
			}
			// Both selection keys are cleared so one press acts once.
			GameSettings.keys[GameSettings.keyFire]=GameSettings.keys[GameSettings.keySelect]=false;

		}else if(GameSettings.keys[GameSettings.keyBack]){
			// Alternative menu selection

			GameSettings.keys[GameSettings.keyBack]=false;
			switch(screen){
				case 2:
					// Leaving the options screen saves volume and the other settings.
					AssetUtil.saveSettings();
					break;
			}
			// A -1 back target keeps the current screen.
			if(screenTransitions[screen][1]!=-1)
				setScreen(screenTransitions[screen][1]);
			if(screenItems[screen].length==3){
				AssetUtil.messageText
				=
				AssetUtil.getText
				(screenItems[screen][2]);
				AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
			}else AssetUtil.messageText=null;
		}
	}

	/** Starts a server request and shows the waiting screen */
	private static final void runTask(int type){
		// The waiting screen 13 stays until handleInput sees the request finish.
		ServerRequest.start3(type);
		screen=13;
	}

	/** Server response parser */
	private static final void parseResponse(){
		// Parsing starts from the top, so error and error_text must precede the fields read after
		// them.
		parsePos=0;
		errorCode=extractValue("error");
		errorText=extractValue("error_text");
		
		if(errorCode.equals("2")){
			url=extractValue("url");
		}else url=null;
		if(errorCode.equals("0")){
			switch(ServerRequest.getRequestType()){
				case 5:
					// countEntries gives the number of items; each item starts with the selected
					// table name, then reads position, user_name and score lines until a position
					// lookup returns "Error".
					items=new String[countEntries("item")];
					for(int i=0;i<items.length;i++){
						items[i]="";
						items[i]+=names[selectedRow]+"\n\n";
						String val;
						while(!(val=extractValue("position")).equals("Error")){
							items[i]+=val;
							items[i]+=". ";
							items[i]+=extractValue("user_name");
							items[i]+=" ";
							items[i]+=extractValue("score");
							items[i]+="\n";
						}
					}
					break;
				case 1:
					break;
				case 0:
					break;
				case 4:
					break;
				case 2:
					key=extractValue("key");
					break;
				case 3:					
					// Screen 14 is rebuilt as soft keys 24 and 25 plus one slot per table name.
					names=new String[countEntries("score_table")];
					ids=new String[names.length];
					
					// Rebuilds screen 14 as soft keys 24 and 25 plus one slot per table name.
					// itemCount for screen 14 becomes names.length, and paint draws names[]
					// instead of text ids.
					final short[] tableItems=new short[2+names.length];
					tableItems[0]=24;
					tableItems[1]=25;
					screenItems[14]=tableItems;
					for(int i=0;i<names.length;i++){
						// Each id is read before its name, following parsePos through the
						// response.
						ids[i]=extractValue("id");
						names[i]=extractValue("name");
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Retrieves value from the server response
	 * @param param value name
	 * @return extracted Value content
	 */
	private static final String extractValue(final String param){
		// The value is the text between the first two single quotes after param: for "error='0'
		// error_text='ok'", "error" gives start 5, end 7, returns "0" and leaves parsePos at 7 for
		// the next search.
		final String response=ServerRequest.getResponse();
		final int keyIndex=response.indexOf(param,parsePos);
		final int start=response.indexOf("'",keyIndex);
		final int end=response.indexOf("'",start+1);
		// A missing name or closing quote returns "Error" and leaves parsePos unchanged.
		if(keyIndex!=-1&&end!=-1){
			parsePos=end;
			return response.substring(start+1,end).trim();
		}
		return "Error";
	}
	
	/**
	 * Calculates record count
	 * @param type Record type
	 * @return count
	 */
	private static final int countEntries(final String type){
		// Counts numbered markers type+"0", type+"1" and so on over the whole response, ignoring
		// parsePos, and stops at the first missing number: "item0" and "item1" present gives 2.
		final String response=ServerRequest.getResponse();
		int n=0;
		while(response.indexOf(type+n)!=-1){
			n++;
		}
		return n;
	}

	/**
	 * Switches current menu screen 
	 * @param newScreen Screen code
	 */
	public static final void setScreen(int newScreen){
		// Every screen change starts at the top of its list.
		scrollOffset=0;
		// While resuming, the difficulty screen is skipped and the main screen shown instead.
		if(newScreen==7&&resumeMode){
			newScreen=0;
		}
		// Music plays only on the main screen and stops on every other.
		if(newScreen==0){
			SoundPlayer.play(0);
		}else SoundPlayer.stop();
		// With a game in progress (finishedLevel 0 or more) the main screen becomes screen 15,
		// whose list starts with the resume row.
		if(newScreen==0&&RaceController.finishedLevel>=0){
			screen=15;
		}else{
			screen=newScreen;
		}
		cursor=0;
		if(screenItems[screen].length==3){
			AssetUtil.messageText
			=
			AssetUtil.getText
			(screenItems[screen][2]);
			AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
		}else AssetUtil.messageText=null;
		// Cursor is 0 here, so text 65 is shown.
		if(screen==6){
			AssetUtil.messageText
			=
			AssetUtil.getText
			(65+cursor);
			AssetUtil.messageLines = AssetUtil.wrapText(AssetUtil.messageText, GameSettings.screenWidth*9/10);
		}
	}
	
	/**
	 * Sends SMS message to the specified address
	 * @param smsAddr "Phone Number" or [port]
	 * @param text Message content
	 * @return <code>true</code> if SMS has been sucessfully transmitted,
	 * <code>false</code> otherwise
	 */
	public static boolean sendSms(final String smsAddr, final String text){
		// Sends one text message to smsAddr; any exception leaves success false, so true means
		// send returned.
		Connection conn = null;
        MessageConnection mc = null;
        boolean success=false;
        
        try{
            conn = Connector.open("sms://" + smsAddr);
            if (conn != null){
            	mc = (MessageConnection) conn;
                TextMessage txtMsg =
                	(TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                txtMsg.setPayloadText(String.valueOf(text));
                txtMsg.setAddress("sms://" + smsAddr);
                
                mc.send(txtMsg);
                success=true;
            }
        }catch(final Exception exception){}
        finally{
             // mc is conn cast, so both calls close one connection; the catches absorb the null
             // left by a failed open and any error from closing.
             try{ mc.close(); }catch(final NullPointerException e){}
              catch(final Exception e){}             
             try{ conn.close(); }catch(final NullPointerException e){}
              catch(final Exception e){}
        }
        return success;
	}
	
}
