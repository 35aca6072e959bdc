/*
 * Fills each row of a list of likes. A row is inflated from results_item, the like's name goes in
 * its text, and Picasso loads the like's thumbnail into its image.
 */
package co.zalravia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravia.data.UserObject;
import co.zalravia.service.UserService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Row adapter for a list of likes; each row shows the like's name and thumbnail.
 */
public class LikesAdapter extends ArrayAdapter<UserObject> {

	private final Context context;
	private final ArrayList<UserObject> likes;

	public LikesAdapter(Context context, ArrayList<UserObject> likes) {
		// The base adapter gets the same list, so getCount follows it, and getView reads from the
		// kept reference.
		super(context, R.layout.results_item, likes);
		this.context = context;
		this.likes = likes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = li.inflate(R.layout.results_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

		// position is below getCount, which is this list's size, so get does not go out of range.
		UserObject like = likes.get(position);
		txtTitle.setText(like.getName());
		// The placeholder stays in the image until Picasso has loaded the thumbnail.
		Picasso.with(UserService.context).load(like.getThumbnail()).placeholder(R.drawable.picture_placeholder).into(imageView);

		return rowView;
	}
}
