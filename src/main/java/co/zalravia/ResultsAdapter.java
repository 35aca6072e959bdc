/*
 * Binds each User in the list to a results_item row. Each row gets a title with an owner prefix
 * where it applies, a thumbnail loaded through Picasso, a common-likes badge, an optional location
 * line, and a tint when the shared HomeActivity reports a match. The constructor's list is handed
 * to ArrayAdapter and also read directly in getView, so both see the same entries.
 */
package co.zalravia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravia.data.User;
import co.zalravia.service.UserService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ResultsAdapter extends ArrayAdapter<User> {

	/**
	 * Read on every getView call; when false, the details view keeps the layout's own text.
	 */
	public boolean showLocation;
	private final Context context;
	private final ArrayList<User> users;

	public ResultsAdapter(Context context, ArrayList<User> users) {
		super(context, R.layout.results_item, users);
		this.context = context;
		this.users = users;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated for every position, so text and visibility start from the layout
		// defaults each time, which is why the badge below is only ever switched on.
		View rowView = li.inflate(R.layout.results_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		TextView common = (TextView) rowView.findViewById(R.id.common);
		TextView details = (TextView) rowView.findViewById(R.id.details);

		User user = users.get(position);

		if (user.getIsOwner()) {
			txtTitle.setText(rowView.getResources().getString(R.string.user_item_owner) +
					" " + user.getDisplayName());
		} else {
			txtTitle.setText(user.getDisplayName());
		}
		
        Picasso.with(UserService.context).load(user.getThumbnail()).placeholder(R.drawable.picture_placeholder).into(imageView);
		
		Utils.print("ResultsAdapter.getView common: " + user.getCommon());
		if (user.getCommon() > 0) {
			common.setText(Integer.toString(user.getCommon()));
			common.setVisibility(View.VISIBLE);
		}

		if (showLocation) {

			String locationInfo = "";
			if (user.getLocationEnabled() && !user.getLocationName().isEmpty()
					&& UserSettings.getUserLocationEnabled()) {

				Double dist = (double) user.getDistance();

				// Converted to the km value shown: 2500 becomes 2.5, is formatted as "2.500",
				// becomes "2,500" and is followed by " km ". A distance of 0 or less skips the
				// number and shows only the place and the time.
				dist = dist / 1000;

				if (dist > 0) {
					locationInfo += String.format("%.3f", dist);
					locationInfo = locationInfo.replaceAll("\\.", ",");
					locationInfo += " km ";
				}

				locationInfo += user.getLocationName() + " - "
						+ Utils.getTimePassedString(user.getLastVisitDate());

			} else {
				locationInfo = rowView.getResources().getString(
						R.string.unknown_location);
			}

			details.setText(locationInfo);
		}

		// List Item Match background color
		if (UserSettings.homeActivity.hasMatchWith(user.getUid())) {
			rowView.setBackgroundColor(rowView.getResources().getColor(
					R.color.list_match));
		} else {
			rowView.setBackgroundColor(rowView.getResources().getColor(
					R.color.white));
		}

		return rowView;
	}
}
