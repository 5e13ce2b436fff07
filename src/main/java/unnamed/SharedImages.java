package unnamed;

/**
 * The sixth image set, loaded and released beside the icon archives. No archive name for it
 * exists, so nothing is loaded and cache stays null.
 */
public final class SharedImages {
	public static BinArchive cache;

	public static void loadAll() {
	}

	public static void releaseAll() {
		if (cache != null) {
			cache.clearCache();
		}
	}
}
