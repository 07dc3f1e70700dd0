package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and jingles: 0 - menu music, 1 - stage finished, 2 - time out, 4 - checkpoint
 */
public final class SoundPlayer{
	private static Player player;

	public static void play(final int id){
		// Only one sound plays at a time; the previous one is closed first.
		stop();
		try{
			// E.g. id 4 plays /s4.mid. A missing or unplayable file prints an error and plays
			// nothing.
			player=Manager.createPlayer(SoundPlayer.class.getResourceAsStream(BundleManager.rewriteResource("/s"+id+".mid")),"audio/midi");
			player.realize();
			// the menu music plays until the menu is left
			if(id==0)player.setLoopCount(-1);
			applyVolume();
			player.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void stop(){
		if(player!=null){
			player.close();
			player=null;
		}
	}

	/** Applies GameMenu.volume, 0..10, to the playing sound */
	public static void applyVolume(){
		if(player!=null){
			final VolumeControl control=(VolumeControl)player.getControl("VolumeControl");
			// Volume 0..10 becomes level 0..100.
			if(control!=null)control.setLevel(GameMenu.volume*10);
		}
	}
}
