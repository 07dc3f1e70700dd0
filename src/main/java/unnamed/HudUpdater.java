package unnamed;

import javax.microedition.m3g.Group;

/**
 * The track: three section groups of road and roadside, one after another, that move towards the
 * camera and go round to the far end; and the checkpoint marker ahead of the car
 */
public final class HudUpdater{
	/** Length of one section group, and the distance at which the checkpoint marker appears */
	private static final float GROUP_LENGTH=18.0f;
	private static final float MARKER_DISTANCE=30.0f;

	public static void update(){
		final Group[] groups=GameScene2.sectionGroups;
		// a new level leaves the groups empty: each gets a road, and a roadside piece on either
		// side; the first also gets the start line
		if(groups[0].getChildCount()==0){
			// roadMeshes[0] is the start line, and 1..3 are the roads. Each group picks one of two
			// roadside pieces for each side.
			groups[0].addChild(GameScene2.roadMeshes[0]);
			for(int i=0;i<groups.length;i++){
				groups[i].addChild(GameScene2.roadMeshes[i+1]);
				groups[i].addChild(GameScene2.segmentMeshes[i*2+AssetUtil.randomInt(2)]);
				groups[i].addChild(GameScene2.mirroredSegmentMeshes[i*2+AssetUtil.randomInt(2)]);
			}
		}
		final float[] position=new float[3];
		for(int i=0;i<groups.length;i++){
			groups[i].translate(0.0f,0.0f,GameSettings.scrollSpeed);
			groups[i].getTranslation(position);
			// A group more than 3 units past its length goes back by 54 (3×18). The start line
			// leaves with it.
			if(position[2]>GROUP_LENGTH+3.0f){
				groups[i].translate(0.0f,0.0f,-GROUP_LENGTH*groups.length);
				groups[i].removeChild(GameScene2.roadMeshes[0]);
			}
		}
		// the marker stands at the next checkpoint once it is near, in the group that covers it
		final float ahead=RaceController.checkpoints[RaceController.checkpoint]-RaceController.distance;
		for(int i=0;i<groups.length;i++){
			// The marker is taken out of every group first, so it is in at most one.
			groups[i].removeChild(GameScene2.markerMeshes[0]);
			groups[i].getTranslation(position);
			if(ahead<MARKER_DISTANCE&&-ahead<=position[2]&&-ahead>position[2]-GROUP_LENGTH){
				GameScene2.markerMeshes[0].setTranslation(0.0f,0.0f,-ahead-position[2]);
				groups[i].addChild(GameScene2.markerMeshes[0]);
			}
		}
	}
}
