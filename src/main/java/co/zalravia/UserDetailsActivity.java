/*
 * Shows the profile of a user passed in through the intent: name, profile image, their likes
 * grouped by UserUtils into one list per category, and a like, liked or match button chosen from
 * the relation extra. Tapping like sends a request through UserService, which answers through the
 * ITaskCaller callbacks. On completion, the like and the returned match list are pushed into the
 * shared HomeActivity and the buttons swap. The progress bar shows while the lists are built and
 * while a request runs.
 */
package co.zalravia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravia.data.CategoryObject;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;
import co.zalravia.service.ITaskCaller;
import co.zalravia.service.UserService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserDetailsActivity extends Activity implements ITaskCaller,
		OnClickListener {

	private LinearLayout content;
	private Button buttonLike;
	private Button buttonLiked;
	private Button buttonMatch;
	private ProgressBar bar;
	private User user;

	/**
	 * Per-row height in pixels, measured from the first likes list and reused for every later
	 * list; 0 means not yet measured.
	 */
	private int listViewItemHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);

		RelativeLayout back_bar = (RelativeLayout) findViewById(R.id.topBar);
		back_bar.setClickable(true);
		back_bar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		content = (LinearLayout) findViewById(R.id.content);
		buttonLike = (Button) findViewById(R.id.buttonLike);
		buttonLiked = (Button) findViewById(R.id.buttonLiked);
		buttonMatch = (Button) findViewById(R.id.buttonMatch);
		bar = (ProgressBar) findViewById(R.id.progressBar);

		// The intent must carry "relation" and a parcelable under "co.zalravia.data.User"; a missing
		// relation throws on equals below.
		Bundle bundle = this.getIntent().getExtras();
		String relation = bundle.getString("relation");
		user = (User) bundle.getParcelable("co.zalravia.data.User");

		// Only the like button is wired to this activity's onClick; the liked and match buttons
		// get no listener here.
		buttonLike.setOnClickListener(this);

		// For SELF, or for any other value not listed, no action button is made visible.
		if (!relation.equals(UserRelation.SELF)) {
			if (relation.equals(UserRelation.NONE)) {
				buttonLike.setVisibility(View.VISIBLE);
			} else if (relation.equals(UserRelation.LIKE)) {
				buttonLiked.setVisibility(View.VISIBLE);
			} else if (relation.equals(UserRelation.MATCH)) {
				buttonMatch.setVisibility(View.VISIBLE);
			}
		}

		initActivity();
	}

	public void initActivity() {

		bar.setVisibility(View.VISIBLE);

		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(user.getDisplayName());

		ImageView imageView = (ImageView) findViewById(R.id.img);
		Picasso.with(UserService.context).load(user.getProfileImage()).placeholder(R.drawable.picture_placeholder).into(imageView);

		addLikes();
	}

	private void addLikes() {

		final Handler handler = new Handler();
		// The handler was created on the main thread, so the lists are built there 100 ms later
		// while the progress bar from initActivity stays up. The bar is hidden only after every
		// category has been added.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				ArrayList<CategoryObject> categoryLikes = UserUtils
						.getUserLikesByCategory(user.getLikes());
				for (CategoryObject category : categoryLikes) {
					addLikesList(category.getCategory(), category.getList());
				}

				bar.setVisibility(View.GONE);
			}
		}, 100);
	}

	private void addLikesList(String title, ArrayList<UserObject> likes) {

		LikesAdapter commonAdapter = new LikesAdapter(this, likes);

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View likesLayout = inflater.inflate(R.layout.likes_list, null);

		TextView titleTxt = (TextView) likesLayout.findViewById(R.id.titleTxt);
		ListView listView = (ListView) likesLayout.findViewById(R.id.listview);

		titleTxt.setText(title);
		listView.setAdapter(commonAdapter);

		// calculo la altura de la lista para forzarla a que muestre todos los
		// items
		ViewGroup.LayoutParams par = listView.getLayoutParams();
		// The first list's measured height is divided by its item count. For example, 4 items
		// measuring 400 px give 100, so a later list of 6 items is set to 600 px and shows all of
		// its rows.
		if (listViewItemHeight == 0)
			listViewItemHeight = Utils.getItemHeightOfListView(listView)
					/ likes.size();
		par.height = listViewItemHeight * likes.size();
		listView.setLayoutParams(par);
		listView.requestLayout();

		content.addView(likesLayout);
	}

	@Override
	public void onClick(View v) {

		if (!InternetUtils.isNetworkAvailable()) {
			Utils.showNoInternetConnectionMessage(this);
		} else {
			
            // Disabled so a second tap cannot send another like; it stays disabled and is hidden
            // once likeUser.php completes.
            buttonLike.setEnabled(false);
            UserService.getInstance().likeUser(user.getUid(), this);
		}
	}

	@Override
	public void onTaskStarted() {
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskEnded() {
		bar.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onTaskCompleted(Object result, String actionName) {

		if (actionName == "getUserProfile.php") {
		
		} else if (actionName == "likeUser.php") {
			
            System.out.println("LIKE_USER_ACTION END");
        
            String userId = user.getUid();
            UserSettings.homeActivity.addToLikes(userId);

            // The result is cast to a list of strings and replaces HomeActivity's currentMatch
            // before hasMatchWith is asked, so the match check below depends on the list just
            // received.
            List<String> match = (List<String>) result;
            UserSettings.homeActivity.currentMatch = match;

            buttonLike.setVisibility(View.GONE);

            if(UserSettings.homeActivity.hasMatchWith(userId)) {
            	buttonMatch.setVisibility(View.VISIBLE);
            } else {
            	buttonLiked.setVisibility(View.VISIBLE);
            }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies the slide-out animation each time the activity pauses, including after back is
		// pressed.
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
