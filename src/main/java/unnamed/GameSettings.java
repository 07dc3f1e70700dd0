package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Global game state, the keys, the stage loader, and the canvas with its frame loop, which
 * updates and draws each frame in the same thread
 */
public final class GameSettings extends GameCanvas implements Runnable{
	public static int screenWidth, screenHeight;

	/** Key states, indexed by the key constants below */
	public static boolean[] keys=new boolean[8];
	public static final int keyUp=0, keyDown=1, keyLeft=2, keyRight=3, keyFire=4, keyShift=5, keySelect=6, keyBack=7;

	public static boolean running=true;
	/** 0 - menu, 1 - race */
	public static int state=0;
	/** Stage of the championship, 0..11 */
	public static int level=0;
	public static int difficulty=0;

	public static boolean loaded=false;
	public static int loadStep=0, loadStepCount=1;

	public static boolean showFirstEntry=true;
	public static boolean flipping=false;
	public static int flipAngle=0;

	/** Lane layout of the stage: the player's car starts at lane offset trackLayout*2+1 */
	public static int trackLayout=0;
	/** Night stages show the car lights */
	public static boolean nightMode=false;
	/** Roadside walls are loaded only below 2 */
	public static int detailLevel=0;
	/** Forward step of this frame */
	public static float scrollSpeed=0;
	public static int selectedIndex=-1;
	public static boolean noTimeLimit=false;

	/** Loads the menu and the stored settings for the full screen size */
	public GameSettings(){
		// Key events are not suppressed, so keyPressed and keyReleased are called.
		super(false);
		setFullScreenMode(true);
		// The size is read after switching to full screen, so it covers the whole display.
		screenWidth=getWidth();
		screenHeight=getHeight();
		GameMenu.loadImages();
		AssetUtil.loadSettings();
		// The instance is not kept here.
		new RaceController();
	}

	/**
	 * Loads the stage: the scene, the level model and its track, the traffic and the race state
	 * @param stage level model index, 0..2
	 */
	public static void startStage(int stage){
		loaded=false;
		loadStep=0;
		// One count per advanceLoading call below, so the bar is full at the last call. Keep the
		// two in step.
		loadStepCount=6;
		trackLayout=stage;
		// every second round of three stages is driven at night, and the last two rounds have no walls
		nightMode=(level/3)%2==1;
		detailLevel=level/6*2;
		GameScene2.initRenderer();
		advanceLoading();
		GameScene2.loadTextures(stage);
		advanceLoading();
		GameScene2.loadLevel(stage);
		advanceLoading();
		GameScene2.setupScene();
		advanceLoading();
		GameScene2.initSprites();
		GameScene2.resetStages();
		advanceLoading();
		RaceController.reset();
		// the first race counts its frames for five seconds to set the model time scale
		RaceController.calibrationEnd=System.currentTimeMillis()+5000;
		advanceLoading();
		loaded=true;
	}

	/** Counts one loading step and shows the progress */
	public static void advanceLoading(){
		loadStep++;
		midlet.GameMidlet.canvas.draw();
	}

	public void run(){
		while(running){
			final long start=System.currentTimeMillis();
			// In a race that is still loading, only the loading screen is drawn.
			if(state==0){
				GameMenu.handleInput();
			}else if(loaded){
				raceFrame();
			}
			draw();
			try{
				// Aims at 40 ms frames but always sleeps at least 10 ms; e.g. a 35 ms frame still
				// waits 10.
				Thread.sleep(Math.max(10,40-(System.currentTimeMillis()-start)));
			}catch(InterruptedException e){}
		}
		// Runs only after running is cleared: the sound is closed before the MIDlet ends.
		SoundPlayer.stop();
		midlet.GameMidlet.instance.notifyDestroyed();
	}

	/** One race frame: pause keys, then the car, the track and the traffic */
	private static void raceFrame(){
		// Back toggles the pause and is consumed, so one press toggles once.
		if(keys[keyBack]){
			keys[keyBack]=false;
			RaceController.paused=!RaceController.paused;
			// the clock starts again from the moment the race goes on
			RaceController.lastTime=0;
		}
		if(RaceController.paused){
			// Select while paused returns to menu screen 0.
			if(keys[keySelect]){
				keys[keySelect]=false;
				RaceController.paused=false;
				state=0;
				GameMenu.setScreen(0);
			}
			return;
		}
		// keys the race does not use are dropped, so that they do not act on the menu afterwards
		keys[keySelect]=keys[keyUp]=false;
		// The car moves first; its step is what the track and traffic move by.
		scrollSpeed=RaceController.update();
		HudUpdater.update();
		GameConstants.update();
	}

	private void draw(){
		final Graphics g=getGraphics();
		if(state==0){
			GameMenu.paint(g);
		}else if(!loaded){
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(0xFFE400);
			// The bar spans 4/5 of the width from 1/10 in; e.g. 240 wide at step 3 of 6 gives 96
			// pixels.
			g.fillRect(screenWidth/10,screenHeight/2,screenWidth*4/5*loadStep/loadStepCount,6);
			// Anchor 9 is centred and bottom-aligned, so the text sits just above the bar.
			AssetUtil.drawTextById(g,1,screenWidth/2,screenHeight/2-4,9,RaceController.screenRect);
		}else{
			GameScene2.render(g);
			RaceController.render(g);
		}
		flushGraphics();
	}

	protected void keyPressed(int keyCode){
		final int key=toKey(keyCode);
		// Keys are only set here; the game clears them when it takes them.
		if(key!=-1)keys[key]=true;
	}

	protected void keyReleased(int keyCode){
		final int key=toKey(keyCode);
		// In the race steering and braking last while the key is held; every other key stays set
		// until the game takes it.
		if(state==1&&(key==keyLeft||key==keyRight||key==keyDown))keys[key]=false;
	}

	/** Maps a key code to its index in keys, -1 for keys the game does not use */
	private int toKey(int keyCode){
		// Raw codes are matched before game actions.
		switch(keyCode){
			case -6: return keySelect;
			case -7: return keyBack;
			case KEY_POUND: return keyShift;
		}
		switch(getGameAction(keyCode)){
			case UP: return keyUp;
			case DOWN: return keyDown;
			case LEFT: return keyLeft;
			case RIGHT: return keyRight;
			case FIRE: return keyFire;
		}
		return -1;
	}
}
