/*
 * Holds one person as the web service describes them. It is built from a JSON object, carried
 * between screens as a Parcel, and sent back to the service as a small JSON object with just the
 * two ids. Every field starts as an empty string, zero, false or true, so that absent JSON keys
 * leave usable values. The likes list belongs to the object and is handed out directly.
 */
package co.zalravia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person as the web service lists it, with the likes and place information that come with it.
 */
public class User implements Parcelable {

	private String uid = "";
	private String facebookId = "";
	private String firstName = "";
	private String lastName = "";
	private String birthday = "";
	private String deviceId = "";
	private String owner = "";
	private boolean isOwner = false;
	private int placeType = 0;
	private boolean notificationsEnabled = true;
	private boolean locationEnabled = true;
	private String locationName = "";
	private int distance = 0;
	private long lastVisitDate = 0;
	private int common = 0;
	private ArrayList<UserObject> likes = new ArrayList<UserObject>();

	public User() {

	}

	/**
	 * Keys that are absent or JSON null leave the field at its default.
	 */
	public User(JSONObject obj) {
		// The service's "id" key fills uid. Birthday, device id and common are not read from the
		// JSON, so common stays 0 until setCommon is called.
		if (!obj.isNull("id")) this.uid = obj.optString("id");
		if (!obj.isNull("facebookId")) this.facebookId = obj.optString("facebookId");
		if (!obj.isNull("firstName")) this.firstName = obj.optString("firstName");
		if (!obj.isNull("lastName")) this.lastName = obj.optString("lastName");
		if (!obj.isNull("owner")) this.owner = obj.optString("owner");
		// The current value is the fallback, so a missing or unconvertible key keeps the default;
		// for example, a missing placeType stays 0.
		this.isOwner = obj.optBoolean("isOwner", isOwner);
		this.placeType = obj.optInt("placeType", placeType);
		this.notificationsEnabled = obj.optBoolean("notificationsEnabled", notificationsEnabled);
		this.locationEnabled = obj.optBoolean("locationEnabled", locationEnabled);
		if (!obj.isNull("locationName")) this.locationName = obj.optString("locationName");
		this.distance = obj.optInt("distance", distance);
		this.lastVisitDate = obj.optLong("lastVisitDate", lastVisitDate);

		// The likes array is optional, and entries that are not objects are skipped.
		JSONArray likesArr = obj.optJSONArray("likes");
		for (int i = 0; likesArr != null && i < likesArr.length(); i++) {
			JSONObject like = likesArr.optJSONObject(i);
			if (like != null) this.likes.add(new UserObject(like));
		}
	}

	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	private User(Parcel source) {
		uid = source.readString();
		facebookId = source.readString();
		firstName = source.readString();
		lastName = source.readString();
		owner = source.readString();
		isOwner = source.readInt() == 1;
		placeType = source.readInt();
		locationEnabled = source.readInt() == 1;
		locationName = source.readString();
		distance = source.readInt();
		lastVisitDate = source.readLong();
		common = source.readInt();
		// readTypedList fills the existing list; the field initializer has already run before this
		// constructor body, so the list is not null.
		source.readTypedList(likes, UserObject.CREATOR);
	}

	/**
	 * Android uses this creator to rebuild a User from a Parcel, for example from an Intent extra.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the Parcel constructor exactly; a field added here must be
		// read back at the same position there.
		parcel.writeString(uid);
		parcel.writeString(facebookId);
		parcel.writeString(firstName);
		parcel.writeString(lastName);
		parcel.writeString(owner);
		parcel.writeInt(isOwner ? 1 : 0);
		parcel.writeInt(placeType);
		parcel.writeInt(locationEnabled ? 1 : 0);
		parcel.writeString(locationName);
		parcel.writeInt(distance);
		parcel.writeLong(lastVisitDate);
		parcel.writeInt(common);
		// Each like is written with its own Parcelable code and read back with UserObject.CREATOR.
		parcel.writeTypedList(likes);
	}

	@Override
	public int describeContents() {
		// The Parcel holds no file descriptors, so there are no special contents to report.
		return 0;
	}

	/**
	 * Only the two ids are sent. If put throws, the error is printed and the object is returned
	 * with whatever was put before.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.uid);
			obj.put("facebookId", this.facebookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public String getDisplayName() {
		// Trimming drops the space when a name part is empty: "Ana" with an empty last name gives
		// "Ana", and two empty parts give "".
		return (firstName + " " + lastName).trim();
	}

	/**
	 * Owns a place, but not the one being listed.
	 */
	public boolean isOwnerOfOtherPlace() {
		// For example, owner "12" with isOwner false gives true, while an empty owner gives false
		// whatever isOwner is.
		return !owner.isEmpty() && !isOwner;
	}

	public String getThumbnail() {
		// The Graph picture URL for the Facebook id; the square type serves thumbnails and the
		// large type profile images.
		return "https://graph.facebook.com/" + this.facebookId + "/picture?type=square";
	}

	public String getProfileImage() {
		return "https://graph.facebook.com/" + this.facebookId + "/picture?type=large";
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public int getPlaceType() {
		return placeType;
	}

	public boolean getNotificationsEnabled() {
		return notificationsEnabled;
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public boolean getLocationEnabled() {
		return locationEnabled;
	}

	public void setLocationEnabled(boolean locationEnabled) {
		this.locationEnabled = locationEnabled;
	}

	public String getLocationName() {
		return locationName;
	}

	public int getDistance() {
		return distance;
	}

	public long getLastVisitDate() {
		return lastVisitDate;
	}

	public int getCommon() {
		return common;
	}

	public void setCommon(int common) {
		this.common = common;
	}

	public ArrayList<UserObject> getLikes() {
		// This returns the list itself, so changes made by callers show up in this User.
		return likes;
	}

	public void setLikes(ArrayList<UserObject> likes) {
		this.likes = likes;
	}
}
