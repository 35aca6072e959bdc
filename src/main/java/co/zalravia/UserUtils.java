package co.zalravia;

import co.zalravia.data.CategoryObject;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import java.util.ArrayList;
import java.util.Arrays;

public class UserUtils {

	/**
	 * Display order for like categories; categories not listed are appended after these in their
	 * first-seen order.
	 */
	private static ArrayList<String> FACEBOOK_CATEGORIES_ORDER = new ArrayList<String>(
			Arrays.asList("InCommon", "Sport", "Movies/Music",
					"Musician/Band", "Movie", "TV Show", "TV Network",
					"TV Channel", "Book", "Comedian", "Actor/Director",
					"Artist", "Club", "Restaurant/Cafe", "Public Figure",
					"Athlete", "Public places", "Games/Toys",
					"Professional Sports Team", "Education",
					"Local business", "Business Services", "Community", "Interest"));

	public static ArrayList<CategoryObject> getUserLikesByCategory(ArrayList<UserObject> likes) {

		// Creates a new list of categories
		ArrayList<CategoryObject> categories = new ArrayList<CategoryObject>();
		// Adds the first category "In Common"
		CategoryObject common = new CategoryObject();
		// "InCommon" is kept at index 0 so common likes can be added with get(0) during the loop.
		common.setCategory("InCommon");
		categories.add(common);

		// Place the items by category
		// Add the like to the category In Common and also add to his respective category
		for (UserObject like : likes) {
			// A common like goes into both "InCommon" and its own category.
			if (like.getIsCommon() == 1) {
				CategoryObject category = categories.get(0);
				category.getList().add(like);
			}

			int index = getCategoryIndex(categories, like.getCategory());
			CategoryObject category;
			if (index == -1) {
				category = new CategoryObject();
				category.setCategory(like.getCategory());
				categories.add(category);
			} else {
				category = categories.get(index);
			}
			category.getList().add(like);
		}

		// Remove the In Common category if it is empty
		if (categories.get(0).getList().size() == 0) {
			categories.remove(0);
		}

		// Sorts all categories in the order that we want to show the categories
		// in the UI
		ArrayList<CategoryObject> categoriesSorted = new ArrayList<CategoryObject>();
		for (String category : FACEBOOK_CATEGORIES_ORDER) {
			int index = getCategoryIndex(categories, category);
			if (index != -1) {
				categoriesSorted.add(categories.get(index));
			}
		}

		// Gets the categories other
		ArrayList<CategoryObject> categoriesOthers = new ArrayList<CategoryObject>();
		for (CategoryObject category : categories) {
			int index = getCategoryIndex(categoriesSorted,
					category.getCategory());
			if (index == -1) {
				categoriesOthers.add(category);
			}
		}

		// Add the Other Categories at the end
		categoriesSorted.addAll(categoriesOthers);
		// Renames "InCommon" to the localised title only after sorting, because sorting matches on
		// the literal name.
		if (categories.size() > 0
				&& categories.get(0).getCategory().equals("InCommon")) {
			categories
					.get(0)
					.setCategory(
							Utils.getApplicationContext().getResources()
									.getString(R.string.commonLikesTitle));
		}

		return categoriesSorted;
	}

	private static int getCategoryIndex(ArrayList<CategoryObject> categories,
			String category) {
		int index = -1;
		// Category names match case-insensitively; the first match wins and -1 means not found.
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getCategory().toLowerCase()
					.equals(category.toLowerCase())) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Marks likes shared with the current user, moves them first and stores the count per user;
	 * requires currentUser to be set.
	 */
	public static void setCommon(ArrayList<User> users) {

		Utils.print("UserUtils.setCommon");

		if (users.size() == 0)
			return;

		// Gets the current user likes
		ArrayList<UserObject> currentUserLikes = UserSettings.currentUserLikes;
		Utils.print("UserUtils.setCommon currentUserLikes: "
				+ currentUserLikes.size());

		// Count the common likes for each user
		for (User user : users) {
			// Does not count common likes for the current user
			if (user.getUid().equals(UserSettings.currentUser.getUid())) {
				user.setCommon(0);
				continue;
			}

			// Count common likes
			int commonCount = 0;
			// Put the like In Common before the rest of likes
			ArrayList<UserObject> userLikesCommon = new ArrayList<UserObject>();
			ArrayList<UserObject> userLikesNotCommon = new ArrayList<UserObject>();
			for (UserObject like : user.getLikes()) {
				Boolean isCommon = false;
				for (UserObject currentUserlike : currentUserLikes) {
					// Matching is by Facebook id; the break counts each like of this user at most
					// once.
					if (currentUserlike.getFbid().equals(like.getFbid())) {
						commonCount++;
						isCommon = true;
						break;
					}
				}
				if (isCommon) {
					// Marks the like as common
					like.setIsCommon(1);
					userLikesCommon.add(like);
				} else {
					userLikesNotCommon.add(like);
				}
			}
			// Change the order of the user likes
			ArrayList<UserObject> userLikes = new ArrayList<UserObject>();
			userLikes.addAll(userLikesCommon);
			userLikes.addAll(userLikesNotCommon);
			user.setLikes(userLikes);
			user.setCommon(commonCount);
		}
	}

	// Gets the current user
	public static User getCurrentUser(ArrayList<User> users) {

		// If the user is logged in
		if (UserSettings.currentUser != null) {
			// Try to find the current user in the userList
			for (User user : users) {
				if (user.getUid().equals(UserSettings.currentUser.getUid())) {
					return user;
				}
			}
		}
		return null;
	}

	public static void setOwnerOfThisPlace() {
		// If several users are owners the last one in the list wins; none leaves currentOwner
		// null.
		UserSettings.currentOwner = null;
		for (User user : UserSettings.currentUsers) {
			if (user.getIsOwner()) {
				UserSettings.currentOwner = user;
			}
		}
	}

	public static boolean canOrder() {
		User currentUser = UserSettings.currentUser;
		
		// Does not have current user or current owner place
		if (currentUser == null || currentUser.getIsOwner()
				|| UserSettings.currentOwner == null)
			return false;

		return PlaceUtils.canOrderOnPlace(UserSettings.currentOwner.getPlaceType());
	}
}
