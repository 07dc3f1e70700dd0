package unnamed;

/**
 * Names of resources and JAD parameters in the bundle the game ships in; this bundle keeps the
 * game's own names.
 */
public final class BundleManager{
	/**
	 * Both methods return the name unchanged.
	 */
	public static String rewriteResource(final String name){
		return name;
	}

	public static String rewriteJadParam(final String name){
		return name;
	}
}
