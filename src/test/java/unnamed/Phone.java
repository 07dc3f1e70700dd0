package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's headless phone, inside the test's JVM so that the test sees
 * the game's state, and presses its keys.
 */
final class Phone{
	static final int UP=-1, DOWN=-2, LEFT=-3, RIGHT=-4, FIRE=-5, SOFT_LEFT=-6, SOFT_RIGHT=-7, POUND=35;

	interface Condition{
		boolean holds();
	}

	/** Starts the game; options such as --resizableDevice W H go to the emulator */
	static void start(final String... options){
		// Room for the flag in front, the options in between and the midlet class last.
		final String[] args=new String[options.length+2];
		// Loads the midlet with the test's own class loader, so the static fields read here are
		// the game's.
		args[0]="--usesystemclassloader";
		System.arraycopy(options,0,args,1,options.length);
		args[args.length-1]="midlet.GameMidlet";
		// On its own thread, so start can go on to wait for the canvas.
		new Thread(new Runnable(){
			public void run(){
				org.microemu.app.Headless.main(args);
			}
		}).start();
		waitFor(new Condition(){
			public boolean holds(){
				return midlet.GameMidlet.canvas!=null&&midlet.GameMidlet.canvas.isShown();
			}
		});
	}

	/** Presses a key, waits until the game has taken it and ended that frame, and a while more */
	static void press(final int... keyCodes){
		for(int i=0;i<keyCodes.length;i++){
			midlet.GameMidlet.canvas.keyPressed(keyCodes[i]);
			// The game clears its key flags once it has taken the press.
			waitFor(new Condition(){
				public boolean holds(){
					for(int k=0;k<GameSettings.keys.length;k++){
						if(GameSettings.keys[k])return false;
					}
					return true;
				}
			});
			// Then waits until the loop has finished that frame.
			waitFor(new Condition(){
				public boolean holds(){
					return loopSleeps();
				}
			});
			pause(100);
		}
	}

	/** Whether the game's loop has ended its frame, which may wait on the sound device, and sleeps */
	private static boolean loopSleeps(){
		// Looks for the loop's thread. The frame just above GameSettings.run must be sleep; any
		// other call means the frame is still running.
		for(final StackTraceElement[] stack:Thread.getAllStackTraces().values()){
			for(int i=1;i<stack.length;i++){
				if(stack[i].getClassName().equals("unnamed.GameSettings")&&stack[i].getMethodName().equals("run")){
					return stack[i-1].getMethodName().equals("sleep");
				}
			}
		}
		// No thread in GameSettings.run gives false, so waitFor fails after 10 s once the loop has
		// stopped.
		return false;
	}

	/** Picks a language on the first screen, then waits at the main menu */
	static void toMenu(){
		press(FIRE);
		assertTrue(GameMenu.screen==0);
	}

	/** From the main menu: a new game on easy with car 1, until the stage is loaded */
	static void startRace(){
		press(FIRE,FIRE,FIRE);
		waitFor(new Condition(){
			public boolean holds(){
				return GameSettings.state==1&&GameSettings.loaded;
			}
		});
	}

	/** Starts the score server stand-in on a free port and sends the game's HTTP to it */
	static com.sun.net.httpserver.HttpServer startServer() throws java.io.IOException{
		// Port 0 lets the system pick a free port.
		final com.sun.net.httpserver.HttpServer server=stubs.ScoreServer.start(0);
		useProxy(server.getAddress().getPort());
		return server;
	}

	static void useProxy(final int port){
		// Sent before the game opens any connection, so its HTTP goes to the local server whatever
		// host it names.
		System.setProperty("http.proxyHost","localhost");
		System.setProperty("http.proxyPort",String.valueOf(port));
	}

	/** Registers an account and logs in with the game's own requests, then waits on screen 12 */
	static void logIn(final String login){
		GameMenu.login=login;
		GameMenu.phoneNumber="+15550100";
		GameMenu.password="pw";
		// Request 0 registers and request 1 logs in. Each is answered before the next one starts.
		ServerRequest.start3(0);
		waitForAnswer();
		ServerRequest.start3(1);
		waitForAnswer();
		assertTrue(GameMenu.authorized);
	}

	/** Waits until the game has read the server's answer */
	static void waitForAnswer(){
		waitFor(new Condition(){
			public boolean holds(){
				return !ServerRequest.isBusy();
			}
		});
		pause(100);
	}

	static void waitFor(final Condition condition){
		// After 10 s the assert fails with its message instead of hanging the test.
		final long end=System.currentTimeMillis()+10000;
		while(!condition.holds()){
			assertTrue("waited 10 s in vain",System.currentTimeMillis()<end);
			pause(20);
		}
	}

	static void pause(final long ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			// Rethrown unchecked, so callers need not declare InterruptedException.
			throw new RuntimeException(e);
		}
	}
}
