package co.zalravia.data;

import java.util.ArrayList;

/**
 * A like category with the likes that belong to it.
 */
public class CategoryObject {

	private String category;
	/**
	 * Starts empty and has no setter, so callers add to the returned list itself.
	 */
	private ArrayList<UserObject> list = new ArrayList<UserObject>();

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public ArrayList<UserObject> getList() {
		return list;
	}
}
