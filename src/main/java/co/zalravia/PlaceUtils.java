package co.zalravia;

/**
 * Place types as the web service stores them: the ownership dialog's spinner position + 1
 * (1 home, 2 restaurant, 3 pub, 4 bar, 5 club).
 */
public class PlaceUtils {

	/**
	 * User's default placeType of 0 is not HOME, so it allows ordering.
	 */
	public static final int HOME = 1;

	// Guests can call the waitress or order everywhere but at somebody's home.
	public static boolean canOrderOnPlace(int placeType) {
		return placeType != HOME;
	}
}
