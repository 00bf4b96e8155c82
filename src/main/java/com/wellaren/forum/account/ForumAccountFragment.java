/*
 * Shows a forum account screen as two cards: one with the user's own actions (sign in, sign up,
 * messages, conversations, profile, sign out) and one with forum-wide pages (people, statistics).
 * When the activity is created, the fragment reads the module id argument, gets the ForumAccount
 * from the account store, hides both cards and starts an AccountRefreshTask. That task loads any
 * missing forum or user data in the background. It then builds new card providers from the
 * account, shows the cards and fades out the progress bar. Each list row holds an action string,
 * and its click listener turns that string into an activity launched with the module id. The
 * options menu offers a refresh that starts only when no refresh is running, and a search box that
 * sends submitted queries to the search activity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.manager.AccountStore;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.minute.crafts.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the action-bar SearchView for query submit, query text change and close events.
 */
public final class ForumAccountFragment extends BaseFragment
		implements
			SearchView.OnCloseListener,
			SearchView.OnQueryTextListener
{
	/**
	 * Set in onCreate. Every later callback, background task and card provider reads the theme,
	 * the stores and startActivity through it, so none of them can run before onCreate.
	 */
	protected ApplicationContext appContext;
	protected MenuItem searchItem = null;
	/**
	 * Read from the ARG_MODULE_ID argument. It is passed to every store call and put as an extra
	 * in every activity this screen launches.
	 */
	protected long moduleId;
	private SearchView searchView;
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * The latest refresh. The refresh menu item checks its status so that two refreshes never
	 * overlap.
	 */
	private AccountRefreshTask refreshTask;
	/**
	 * Both card providers read isSignedIn, forum and user from this object on every rebuild, and
	 * the sign-out dialog clears its user directly.
	 */
	private ForumAccount account;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only an exact "DARK" PrimaryBgColor picks the dark layout, and any other value gets the
		// light one. The same test picks header title colours and row layouts below.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
		{
			return inflater.inflate(R.layout.forum_account_dark, null);
		}
		else
		{
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong returns 0 when ARG_MODULE_ID is missing, so the arguments must carry it.
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		account = appContext.accountStore.getAccount(moduleId);
		
		// The cards are looked up in the activity's view tree and stay hidden until the first
		// refresh has built their contents, so an empty card is never shown.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);

		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// The first refresh, which shows the progress bar and later reveals both cards.
		refreshTask = new AccountRefreshTask();
		refreshTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		// Any exception during menu setup is logged, and the menu keeps whatever state it had
		// reached.
		try
		{

			// Find refresh
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

			// Find search
			searchItem = menu.findItem(R.id.menu_search);
			// Search is shown only when the account can search or is signed in, and only while the
			// host is MainActivity. In every other case the item is hidden and the refresh icon is
			// left as inflated.
			if ((account.canSearch() || account.isSignedIn()) && getActivity() instanceof MainActivity)
			{
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				try
				{
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
					// Searchable info is attached only when the search service is available; the
					// query and close listeners are attached either way.
					if (null != searchManager)
					{
						SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(searchInfo);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				}
				catch (Exception ex)
				{
					ErrorLogger.log(ex);
				}

				// Refresh and search icons share the same contrast choice: white icons on a dark
				// action bar, black ones on a light one.
				if (ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE)
				{
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				}
				else
				{
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			}
			else
			{
				searchItem.setVisible(false);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_refresh:
				// A tap while a refresh is still running is ignored. A new task is created only
				// when none exists or the last one has finished.
				if (refreshTask == null || refreshTask.status == BackgroundTask.Status.FINISHED)
				{
					refreshTask = new AccountRefreshTask();
					refreshTask.execute();
				}
				break;
		}

		// The superclass result is returned for every item, including a handled refresh.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Started by the sign-out dialog: in the background it asks the store to refresh this module's
	 * account, then clears the store's cached session and login.
	 */
	private final class AccountLoadTask extends BackgroundTask
	{
		private boolean success;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				ForumAccountFragment.this.isAdded();
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected Object doInBackground()
		{
			// The refresh runs before the cached session and login are cleared, in that order.
			success = appContext.accountStore.refreshAccount(moduleId);
			AccountStore store = appContext.accountStore;
			store.cachedSession = null;
			store.cachedLogin = null;

			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 111 starts a new refresh whatever the result code is; other codes are
		// ignored here.
		if (requestCode == 111)
		{
			refreshTask = new AccountRefreshTask();
			refreshTask.execute();
		}
	}

	/**
	 * Built again by every refresh: c() builds the forum rows from the account, a(ListObject,
	 * View) binds one row, and d() picks the row layout for the theme.
	 */
	public final class ForumCardProvider extends CardWithList
	{
		public final class ForumHeaderCard extends CardHeader
		{
			public String avatarUrl;

			public ForumHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view)
			{
				// Binds the header. The avatar is hidden when avatarUrl is empty and loaded from
				// its URI otherwise; the title gets A and the theme's title colour. This
				// provider's header factory never sets avatarUrl, so the icon is gone here.
				if (view == null)
					return;

				SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (iconView != null)
				{
					if (TextUtils.isEmpty(avatarUrl))
					{
						iconView.setVisibility(View.GONE);
					}
					else
					{
						try
						{
							PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

				             ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();

				             // Passing the old controller lets the builder reuse it when the view
				             // is bound again.
				             builder.setOldController(iconView.getController());
				             builder.setImageRequest(imageRequest);

				             // Animated avatars do not start playing on their own.
				             builder.setAutoPlayAnimations(false);

				             iconView.setController(builder.build());
						}
						catch (Exception ex)
						{
							ErrorLogger.log(ex);
						}
					}
				}

				TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
				if (titleView != null)
				{
					// A holds the title set by the provider's header factory.
					titleView.setText(A);
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
					{
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					}
					else
					{
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		/**
		 * One forum row. Its value is never set in this provider, so the value text is set to
		 * null.
		 */
		public final class ForumItemCard extends DefaultListObject
		{
			public String label;
			public String action;
			public int icon;
			public String value;

			public ForumItemCard(Card parentCard)
			{
				super(parentCard);
				// The click listener branches on the row's action string. STATISTICS and PEOPLE
				// each open their activity for this module, and any other action does nothing.
				a(new OnItemClickListener()
				{

					@Override
					public void a(ListObject listObject)
					{

						final ForumItemCard card = (ForumItemCard) listObject;

						if (card.action.equals("STATISTICS"))
						{
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (card.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}

					}

				});
			}

		}

		private List<ListObject> cards;

		public ForumCardProvider(Context context)
		{
			super(context);
		}

		@Override
		protected void b()
		{
			a(false);
		}

		@Override
		protected CardHeader a()
		{
			// The forum card's title is always the forum string.
			ForumHeaderCard headerCard = new ForumHeaderCard(v);
			headerCard.A = getString(R.string.forum);
			return headerCard;
		}

		@Override
		protected List<ListObject> c()
		{

			cards = new ArrayList<ListObject>();

			// People
			if (account.forum != null && !account.isPeopleDisabled()
					&& ((account.forum.peopleVisibleToGuests != null && account.forum.peopleVisibleToGuests.equals("1"))
							|| account.isSignedIn()))
			{
				ForumItemCard card = new ForumItemCard(this);
				card.label = getString(R.string.people);
				card.action = "PEOPLE";
				card.icon = R.drawable.ic_group_grey600_48dp;
				cards.add(card);
			}

			// Statistics
			{
				// Statistics is added unconditionally, so the forum list always has at least one
				// row.
				ForumItemCard card = new ForumItemCard(this);
				card.label = getString(R.string.statistics);
				card.action = "STATISTICS";
				card.icon = R.drawable.ic_view_list_grey600_18dp;
				cards.add(card);
			}

			return cards;
		}

		@Override
		public View a(ListObject listObject, View view)
		{
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);

			ForumItemCard card = (ForumItemCard) listObject;
			label.setText(card.label);
			value.setText(card.value);

			iconView.setImageResource(card.icon);
			// Every row icon gets the same fixed translucent colour filter, whatever the theme.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public int d()
		{
			// Row layout follows the same "DARK" test as onCreateView.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
			{
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else
			{
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}

	/**
	 * Built again by every refresh: c() picks the account rows from the sign-in state and forum
	 * settings, a(ListObject, View) binds one row, and d() picks the row layout.
	 */
	public final class AccountCardProvider extends CardWithList
	{
		public final class AccountHeaderCard extends CardHeader
		{
			public String avatarUrl;

			public AccountHeaderCard(Context context)
			{
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view)
			{
				if (view == null)
					return;

				SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (iconView != null)
				{
					try
					{
						// With an empty avatarUrl, a bundled default avatar matching the theme is
						// loaded; otherwise the URL is loaded. Errors are logged, and the title is
						// still set afterwards.
						if (TextUtils.isEmpty(avatarUrl))
						{
							if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
							{
								PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

					             ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build();

					             builder.setOldController(iconView.getController());
					             builder.setImageRequest(imageRequest);

					             builder.setAutoPlayAnimations(false);

					             iconView.setController(builder.build());
							}
							else
							{
								 PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

						             ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build();

						             builder.setOldController(iconView.getController());
						             builder.setImageRequest(imageRequest);

						             builder.setAutoPlayAnimations(false);

						             iconView.setController(builder.build());
							}
						}
						else
						{
							PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

							ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();

			                builder.setOldController(iconView.getController());
			                builder.setImageRequest(imageRequest);

			                builder.setAutoPlayAnimations(false);

			                iconView.setController(builder.build());
						}
					}
					catch (Exception ex)
					{
						ErrorLogger.log(ex);
					}

				}
				TextView titleView = (TextView) view.findViewById(R.id.card_header_title);

				if (titleView != null)
				{
					titleView.setText(A);
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
					{
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					}
					else
					{
						titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		public final class AccountItemCard extends DefaultListObject
		{
			public String label;
			public String action;
			public int icon;
			public String value;

			public AccountItemCard(Card parentCard)
			{
				super(parentCard);
				// The click listener maps each action string to a screen. Unknown actions do
				// nothing.
				a(new OnItemClickListener()
				{

					@Override
					public void a(ListObject listObject)
					{

						final AccountItemCard card = (AccountItemCard) listObject;

						if (card.action.equals("MESSAGE"))
						{
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (card.action.equals("CONVERSATION"))
						{
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (card.action.equals("SETTINGS"))
						{
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (card.action.equals("PEOPLE"))
						{
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
						else if (card.action.equals("PROFILE"))
						{
							// Profile opens only for a signed-in user and passes the user name and
							// id along with the module id.
							if (account.isSignedIn())
							{
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								appContext.startActivity(intent);
							}
						}
						else if (card.action.equals("SIGNIN"))
						{
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign-in and sign-up are started through the host activity with
							// request codes 3 and 7, so their results go to the activity's
							// onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						}
						else if (card.action.equals("SIGNUP"))
						{
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						}

						else if (card.action.equals("SIGNOUT"))
						{
							// Sign-out asks for confirmation first. Choosing yes clears the user
							// and the stored credentials, starts AccountLoadTask and calls
							// MainActivity.onAccountChanged, so the host must be MainActivity.
							// Choosing no only dismisses the dialog.
							new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Logout
											account.user = null;
											// The credential store entries for this account are
											// set to null right after the in-memory user is
											// dropped.
											appContext.credentialStore.setUserName(account, null);
											appContext.credentialStore.setPassword(account, null);
											new AccountLoadTask().execute();
                                            ((MainActivity)getActivity()).onAccountChanged();
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}

				});
			}

		}

		private List<ListObject> cards;

		public AccountCardProvider(Context context)
		{
			super(context);
		}

		@Override
		protected void b()
		{
			a(false);
		}

		@Override
		protected CardHeader a()
		{

			AccountHeaderCard headerCard = new AccountHeaderCard(v);

			// A signed-in user with a non-empty user name gets their name and avatar as the
			// header. Everyone else gets the account string and no avatarUrl, which makes the
			// header show the default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName))
			{
				headerCard.A = account.user.userName;
				headerCard.avatarUrl = account.user.avatarUrl;
			}
			else
			{
				headerCard.A = getString(R.string.account);
			}

			return headerCard;
		}

		@Override
		protected List<ListObject> c()
		{

			// Row order is fixed. A guest sees sign-in, then sign-up when the forum's
			// signUpEnabled is "1". A signed-in user sees messages and conversations if permitted,
			// then profile and sign-out.
			cards = new ArrayList<ListObject>();

			// SIGN IN
			if (!account.isSignedIn())
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.sign_in);
				card.action = "SIGNIN";
				card.icon = R.drawable.ic_person_grey600_18dp;
				cards.add(card);
			}

			// SIGN UP
			if (!account.isSignedIn() && account.forum != null && account.forum.signUpEnabled != null
					&& account.forum.signUpEnabled.equals("1"))
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.sign_up);
				card.action = "SIGNUP";
				card.icon = R.drawable.ic_person_grey600_18dp;
				cards.add(card);
			}

			// MESSAGE
			if (account.isSignedIn() && account.canMessage())
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.messages);
				card.action = "MESSAGE";
				card.icon = R.drawable.ic_message_grey600_18dp;
				cards.add(card);
			}

			// Conversation
			if (account.isSignedIn() && account.canConversation())
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.conversations);
				card.action = "CONVERSATION";
				card.icon = R.drawable.ic_message_grey600_18dp;
				cards.add(card);
			}

			// Profile
			if (account.isSignedIn())
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.profile);
				card.action = "PROFILE";
				card.icon = R.drawable.ic_account_circle_grey600_48dp;
				cards.add(card);
			}

			// Logout
			if (account.isSignedIn())
			{
				AccountItemCard card = new AccountItemCard(this);
				card.label = getString(R.string.sign_out);
				card.action = "SIGNOUT";
				card.icon = R.drawable.ic_person_grey600_18dp;
				cards.add(card);
			}

			return cards;
		}

		@Override
		public View a(ListObject listObject, View view)
		{
			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);

			AccountItemCard card = (AccountItemCard) listObject;
			label.setText(card.label);
			value.setText(card.value);

			iconView.setImageResource(card.icon);
			// Same fixed tint as the forum rows.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public int d()
		{
			// Row layout follows the same "DARK" test as onCreateView.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
			{
				return R.layout.forum_account_cardwithlist_item_dark;
			}
			else
			{
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}

	/**
	 * Loads any missing account data in the background and then rebuilds both cards on the main
	 * thread.
	 */
	private final class AccountRefreshTask extends BackgroundTask
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				// If the fragment has no view yet, the resulting exception is logged and the bar
				// is not shown.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// When the fragment is no longer attached, the loaded data is not shown and the cards
			// are left as they were.
			if (ForumAccountFragment.this.isAdded())
			{

				// Each refresh builds a new provider. An empty card view takes it through setCard;
				// a card view that already has a card gets it through a(provider) instead.
				AccountCardProvider provider = new AccountCardProvider(appContext);
				provider.w();
				if (accountCard.getCard() == null)
				{
					accountCard.setCard(provider);
				}
				else
				{
					accountCard.a(provider);
				}
				// Cards become visible only after their contents are set.
				accountCard.setVisibility(View.VISIBLE);		
				
				ForumCardProvider forumProvider = new ForumCardProvider(appContext);
				forumProvider.w();
				if (forumCard.getCard() == null)
				{
					forumCard.setCard(forumProvider);
				}
				else
				{
					forumCard.a(forumProvider);
				}
				forumCard.setVisibility(View.VISIBLE);					

				try
				{
					if (getView() != null)
					{
						// The bar is hidden by the listener once the fade ends, not at the start
						// of the fade.
						ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
						Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						animationFadeOut.setAnimationListener(new ProgressHideListener(progressBar));
						progressBar.startAnimation(animationFadeOut);
					}
				}
				catch (Exception ex)
				{
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected Object doInBackground()
		{
			// The Boolean result is not checked in onPostExecute, so the cards are rebuilt from
			// whatever state the account has, even after a failed load.
			return loadAccountData();
		}

		private Boolean loadAccountData()
		{
			try
			{
				// The forum is loaded only when missing, and the user only when missing. Before
				// the user is loaded, this account's stored name and password are copied into the
				// account store when it holds no saved credentials. Any exception is logged and
				// gives false.
				if (account.forum == null)
				{
					appContext.accountStore.loadForum(moduleId);
				}

				if(account.user == null)
				{
					if(!appContext.accountStore.hasSavedCredentials())
					{
			        	String username = appContext.credentialStore.getUserName(account);
			        	String password = appContext.credentialStore.getPassword(account);
			        	appContext.accountStore.saveCredentials(username, password);
					}
					appContext.accountStore.loadAccount(moduleId);
				}

				return true;
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
				return false;
			}
		}
	}

	/**
	 * Removes the progress bar from the layout (GONE) when the fade-out animation ends.
	 */
	final class ProgressHideListener implements Animation.AnimationListener
	{
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar)
		{
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	@Override
	public boolean onClose()
	{
		// Returning false leaves the SearchView's default close behaviour in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{

		// A submitted query opens the forum search for this module, and the search box then
		// collapses. Returning true marks the submit as handled by this listener.
		Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
		searchIntent.putExtra("ARG_MODULE_ID", moduleId);
		searchIntent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(searchIntent);

		searchItem.collapseActionView();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Text changes are left to the SearchView's default handling.
		return false;
	}

}
