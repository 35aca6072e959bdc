/*
 * String constants for how a shown user relates to the viewer, compared with equals.
 */
package co.zalravia;

public class UserRelation {

	// Relations between two users
	public static final String SELF = "SELF";
	public static final String NONE = "NONE";
	public static final String LIKE = "LIKE";
	public static final String MATCH = "MATCH";
}
