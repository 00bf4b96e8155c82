/*
 * Shows a forum account's statistics, chosen by the module id in the fragment arguments, as a
 * themed card list with a refresh action. onActivityCreated looks up the account and views, then
 * starts LoadStatisticsTask. Its background step loads the forum configuration if needed and
 * fetches the statistics. onPostExecute turns each non-null count into a labelled, formatted
 * StatisticsItem, then shows a StatisticsCard or the empty view and fades out the progress bar.
 * The refresh menu item and an activity result with request code 111 rerun the same task, and
 * every layout choice follows whether the theme's PrimaryBgColor is "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticsItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.api.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.minute.crafts.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	protected ApplicationContext appContext;
	private CardViewNative statisticsCard;
	private TextView emptyView;
	private LoadStatisticsTask loadTask;
	protected long moduleId;
	private ForumAccount forumData;

	// fragment constructor
	public ForumStatisticsFragment() {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called and the refresh item does not
		// appear.
		setHasOptionsMenu(true);

		// init app context
		appContext = (ApplicationContext) this.getActivity()
				.getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The dark or light layout is picked from the theme string; any value other than "DARK"
		// falls back to the light layout.
		View rootView = null;

		// check theme
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			rootView = inflater.inflate(R.layout.forum_statistics_light, null);
		}

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get module id
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		
		// Kept so the background task can check whether the forum configuration was already loaded
		// for this module.
		this.forumData = appContext.accountStore.getAccount(moduleId);
		
		// get views
		statisticsCard = (CardViewNative) this.getActivity().findViewById(
				R.id.card_statistics_stats);
		// Both the card and the empty view start hidden; the task's onPostExecute decides which
		// one becomes visible.
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// load statistics
		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			// The icon colour is chosen to contrast with the action bar: when the contrast colour
			// for the bar background is white, the white icon is used, otherwise the black one.
			if (ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE)
				refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
			else
				refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex) {
			// A bad colour string makes Color.parseColor throw; the error is logged and the item
			// keeps the icon from the menu resource.
			ErrorLogger.log(ex);
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A new load starts only when no task exists or the previous one has finished, so
			// repeated taps during a load are ignored.
			if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result arriving with request code 111 reloads the statistics, regardless of
		// resultCode.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	public final class StatisticsCard extends CardWithList {
		/**
		 * Set by onPostExecute before the card is used; c() iterates it to build the rows.
		 */
		List<StatisticsItem> items;

		private List<ListObject> rows;

		/**
		 * This class represents the header title
		 */
		public final class StatisticsHeaderCard extends CardHeader {
			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(View view) {
				if (view == null)
					return;

				// Retrieve Image view
				SimpleDraweeView imageView = (SimpleDraweeView) view
						.findViewById(R.id.card_header_ico);
				if (imageView != null) {
					// With no URL the icon is hidden rather than left showing an empty image.
					if (TextUtils.isEmpty(imageUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						try {
							// Passing the old controller lets the view reuse its existing
							// controller; autoplay is off, so animated images stay on their first
							// frame.
							imageView.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(
											Uri.parse(imageUrl)).build())
									.setAutoPlayAnimations(false).setOldController(imageView.getController())
									.build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}
				TextView titleView = (TextView) view
						.findViewById(R.id.card_header_title);
				if (titleView != null) {
					// Shows the title that a() assigns to A from the "statistics" string resource.
					titleView.setText(this.A);
					// check theme
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}

			}
		}

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader a() {
			StatisticsHeaderCard header = new StatisticsHeaderCard(
					this.v);
			// The header title always comes from the statistics string resource.
			header.A = ForumStatisticsFragment.this.getString(R.string.statistics);
			return header;
		}

		@Override
		protected final void b() {
			a(false);
		}

		@Override
		protected final List<ListObject> c() {
			// Each call rebuilds the row list from items. Every row receives the same list icon
			// and a copy of the item's label and value.
			rows = new ArrayList<ListObject>();
			for (StatisticsItem item : items) {
				StatisticsRow row = new StatisticsRow(
						StatisticsCard.this);
				row.label = item.label;
				row.value = item.value;
				row.iconResId = R.drawable.ic_view_list_grey600_18dp;

				rows.add(row);
			}

			return rows;
		}

		@Override
		public final View a(ListObject baseRow, View view) {
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) baseRow;
			label.setText(row.label);
			// Values over 20 characters are cut to 19 plus "...". A 25-character value therefore
			// displays as 22 characters, and the row's click toast still shows it in full.
			if (row.value.length() > 20) {
				value.setText(row.value.substring(0, 19) + "...");
			} else {
				value.setText(row.value);
			}
			iconImageView.setImageResource(row.iconResId);

			// set color for icon
			iconImageView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int d() {
			// check theme
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				// The row layout follows the theme in the same way as the fragment layout.
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		/**
		 * A row of the statistics list
		 */
		public final class StatisticsRow extends DefaultListObject {

			public String label;
			public String value;
			public int iconResId;

			public StatisticsRow(Card card) {
				super(card);
				// Tapping a row shows its full, untruncated value in a long toast.
				a(new OnItemClickListener() {
					@Override
					public final void a(ListObject row) {
						StatisticsRow myRow = (StatisticsRow) row;
						Toast.makeText(appContext, myRow.value,
								Toast.LENGTH_LONG).show();
					}
				});

			}
		}
	}

	/**
	 * The fade-out animation does not change the view's visibility on its own, so this listener
	 * sets the bar to GONE when the animation ends. That keeps the bar from reappearing once the
	 * fade completes.
	 */
	final class ProgressBarHider implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressBarHider(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	}

	private final class LoadStatisticsTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

		/**
		 * If the forum configuration has not been loaded yet, it is loaded before the statistics
		 * are requested. Any exception is logged and yields null, which onPostExecute treats as a
		 * failure with no message.
		 */
		private ServiceResult<ForumStatistics> loadStatistics() {
			ServiceResult<ForumStatistics> serviceResult = null;
			try {

				// load the forum configuration if not loaded yet
				if (forumData.forum == null) {
					appContext.accountStore
							.loadForum(moduleId);
				}

				// load
				serviceResult = appContext.accountStore
						.getStatistics(moduleId);

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return serviceResult;
		}

		@Override
		protected final void onPostExecute(Object result) {
			ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;

			// getString and the views need an attached fragment, so a result that arrives after
			// the fragment is removed is dropped.
			if (!isAdded()) {
				return;
			}

			if (serviceResult != null && serviceResult.success
					&& serviceResult.data != null) {
				// DecimalFormat uses the default locale's grouping, so in an English locale
				// 1234567 is shown as "1,234,567".
				DecimalFormat formatter = new DecimalFormat();
				List<StatisticsItem> items = new ArrayList<StatisticsItem>();
				
				// total threads
				if (serviceResult.data.totalThreads != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = formatter.format(serviceResult.data.totalThreads);
					items.add(item);
				}
				
				// total posts
				if (serviceResult.data.totalPosts != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = formatter.format(serviceResult.data.totalPosts);
					items.add(item);
				}
				
				// total members
				if (serviceResult.data.totalMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = formatter.format(serviceResult.data.totalMembers);
					items.add(item);
				}
				
				// active members
				if (serviceResult.data.activeMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = formatter.format(serviceResult.data.activeMembers);
					items.add(item);
				}
				
				// total online
				if (serviceResult.data.totalOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = formatter.format(serviceResult.data.totalOnline);
					items.add(item);
				}
				
				// guest online
				if (serviceResult.data.guestOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = formatter.format(serviceResult.data.guestOnline);
					items.add(item);
				}
				
				// If the call succeeded but every count was null, the empty view is shown just as
				// for a failure.
				if (items.size() > 0) {
					// create card view
					StatisticsCard card = new StatisticsCard(
							appContext);
					card.items = items;

					// add card to view
					card.w();
					// The first load attaches the card to the view; later loads hand the new card
					// to the existing view instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.a(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// Only a non-empty server message is shown; a null result or a blank message
				// leaves just the empty view.
				if (serviceResult != null &&  serviceResult.message != null && serviceResult.message.length() > 0) {
					Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// hide progress
				View rootView = ForumStatisticsFragment.this.getView();
				// getView can be null if the view was already torn down, in which case the
				// progress bar is left alone.
				if (rootView != null) {
					ProgressBar progress = (ProgressBar) rootView
							.findViewById(R.id.progress);
					Animation fadeOut = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out_fast);
					fadeOut.setAnimationListener(new ProgressBarHider(progress));
					progress.startAnimation(fadeOut);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPreExecute() {
			// If the view is not available yet, the lookup throws and the error is logged. The
			// progress bar is then simply not shown for this load.
			try {
				// show progress
				ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this
						.getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
}
