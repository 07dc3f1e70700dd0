package unnamed;

import javax.microedition.m3g.Group;

/**
 * The traffic: cars that drive ahead in the lanes, to be overtaken or hit
 */
public final class GameConstants{
	public static final int carCount=4;
	public static final GameConstants[] cars=new GameConstants[carCount];

	/** Distance ahead at which cars appear, and behind at which they go round */
	private static final float FAR=45.0f;
	private static final float BEHIND=5.0f;

	public float posX, posY, posZ;
	/** Own speed, half width and length */
	private float speed, halfWidth, length;
	/** Overtaken or hit: counts no more until it goes round */
	private boolean passed;
	private Group group;

	/** Makes the cars for a new stage, spread out ahead */
	public static void reset(){
		for(int i=0;i<carCount;i++){
			// The kinds are 2, 3, 4, 2. Each kind k has its half width and length at carSizes
			// (k-1)*2 and (k-1)*2+1; e.g. kind 3 uses 4 and 5.
			final int kind=2+i%3;
			cars[i]=new GameConstants();
			cars[i].group=GameScene2.createCarGroup(kind,-1);
			cars[i].halfWidth=RaceController.carSizes[(kind-1)*2];
			cars[i].length=RaceController.carSizes[(kind-1)*2+1];
			GameScene2.world.addChild(cars[i].group);
			// The cars start at z -15, -26.25, -37.5 and -48.75. The last one is held at -FAR on
			// the first update.
			cars[i].place(-15.0f-i*FAR/carCount);
		}
		GameSettings.selectedIndex=-1;
	}

	/** Puts the car in a random lane at z with a new speed */
	private void place(final float z){
		// A layout has two lanes, at trackLayout*2 and +1, on a random side; e.g. layout 1 gives
		// ±2.2 or ±0.8.
		posX=LayoutTable.laneOffsets[GameSettings.trackLayout*2+AssetUtil.randomInt(2)]*(AssetUtil.randomInt(2)==0?-1:1);
		posY=0.0f;
		posZ=z;
		// Speed 4..11.
		speed=4.0f+AssetUtil.randomInt(8);
		passed=false;
		group.setTranslation(posX,posY,posZ);
	}

	/** Moves the cars by this frame's steps, scores the overtaken ones and hits the near ones */
	public static void update(){
		for(int i=0;i<carCount;i++){
			final GameConstants car=cars[i];
			// The road's forward step pushes the car towards the camera (+z), and its own speed
			// takes part of that back.
			car.posZ+=GameSettings.scrollSpeed-car.speed*RaceController.delta/1000.0f;
			if(car.posZ>BEHIND){
				// The overshoot past BEHIND is kept; e.g. 5.5 goes round to -45.5.
				car.place(car.posZ-BEHIND-FAR);
				continue;
			}
			// a faster car waits at the far end
			car.posZ=Math.max(car.posZ,-FAR);
			car.group.setTranslation(car.posX,car.posY,car.posZ);
			if(car.passed||GameSettings.flipping||RaceController.repositioning)continue;
			// The car is wholly behind the player, so it scores once.
			if(car.posZ-car.length/2>RaceController.posZ+RaceController.carLength/2){
				car.passed=true;
				RaceController.addScore(10);
				RaceController.triggerEvent((short)49);
			}else if(Math.abs(car.posX-RaceController.posX)<car.halfWidth+RaceController.carHalfWidth
					&&Math.abs(car.posZ-RaceController.posZ)<(car.length+RaceController.carLength)/2){
				car.passed=true;
				GameSettings.selectedIndex=i;
				RaceController.startRotation();
				GameScene2.startSpriteWave(i,1);
				GameScene2.spawnParticles(car.posX-RaceController.posX,car.posZ-RaceController.posZ);
			}
		}
	}
}
