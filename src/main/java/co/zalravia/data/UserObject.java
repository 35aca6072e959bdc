/*
 * Holds one liked page or person and moves it between a Graph JSON response, an Android Parcel and
 * a JSON object for sending on. Reading and writing the parcel share one fixed field order. The
 * thumbnail field is derived from fbid on the JSON path and in setFbid, but it can also be
 * overwritten directly.
 */
package co.zalravia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserObject implements Parcelable {

    private String fbid;
    private String category;
    private String name;
	private String thumbnail;
	/**
	 * Zero unless set by hand; neither JSON path reads or writes it, so only the parcel carries it
	 * across.
	 */
	private int isCommon = 0;
	

	public UserObject(){
		
	}
	
	/**
	 * Reads fields in the same order that writeToParcel writes them: fbid, category, name,
	 * thumbnail, isCommon. Reordering either method alone shifts every value after the change.
	 */
	private UserObject(Parcel source) {
		fbid = source.readString();
        category = source.readString();
        name = source.readString();
        thumbnail = source.readString();
        isCommon = source.readInt();
    }
	
	public static final Parcelable.Creator<UserObject> CREATOR = new Parcelable.Creator<UserObject>() {
		public UserObject createFromParcel(Parcel source) {
			return new UserObject(source);
		}

		public UserObject[] newArray(int size) {
			return new UserObject[size];
		}
	};
	
	public UserObject(JSONObject obj){
		// Keys that are missing or JSON null leave the field null. Each present value is read as a
		// string.
		if(!obj.isNull("fbid"))     this.fbid =            obj.optString("fbid", null);
		if(!obj.isNull("category")) this.category =         obj.optString("category", null);
		if(!obj.isNull("name")) this.name =         obj.optString("name", null);
		
		// Built even when fbid stayed null, in which case the literal text "null" ends up inside
		// the picture URL.
		this.thumbnail = "https://graph.facebook.com/" + this.fbid + "/picture?type=square";
	}


	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	    parcel.writeString(fbid);
        parcel.writeString(category);
        parcel.writeString(name);
        parcel.writeString(thumbnail);
        parcel.writeInt(isCommon);
	}	

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes fbid under "id", not "fbid". The JSON constructor reads "fbid", so feeding this
	 * output back into it loses the id. In org.json, a null value here removes that key.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.fbid);
			obj.put("category", this.category);
			obj.put("name", this.name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
	

	public String getFbid() {
		return fbid;
	}


	/**
	 * Rebuilds the thumbnail URL from the new id, discarding any value set through setThumbnail.
	 */
	public void setFbid(String id) {
		this.fbid = id;
		this.thumbnail = "https://graph.facebook.com/" + this.fbid + "/picture?type=square";
	}


	public String getCategory() {
		return category;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getThumbnail() {
		return thumbnail;
	}


	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}


	public int getIsCommon() {
		return isCommon;
	}


	public void setIsCommon(int isCommon) {
		this.isCommon = isCommon;
	}

	
}
