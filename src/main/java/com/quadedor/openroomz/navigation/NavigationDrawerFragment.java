/*
 * Runs a navigation drawer menu whose buttons pass the user's choices to the host activity through
 * NavigationDrawerCallbacks. onAttach binds the activity and onCreateView wires each button to
 * onClick. setUp must then be called to attach the DrawerLayout, after which a click goes through
 * selectItem to takeAction. onResume runs again each time the drawer opens: it relabels the
 * Facebook, Twitter and email buttons from stored login flags and the current Parse user, and it
 * enables or disables the news, messages, hotels and locations buttons from background Parse
 * queries. The selected page survives recreation as its DrawerPageType int.
 */
package com.quadedor.openroomz.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.openroomz.R;
import com.quadedor.openroomz.Utils;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.NewsItem;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.model.PushMessage;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener{
	/**
	 * Shared preference key recording that the user has opened the drawer.
	 */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * The DrawerLayout containing this fragment's UI.
	 */
	private DrawerLayout mDrawerLayout;

	/**
	 * Drawer panel view looked up by id in setUp and passed to every open, close and isDrawerOpen
	 * call on mDrawerLayout.
	 */
	private View mFragmentContainerView;
	
    private TextView mTitleLabel;
	
	
    /**
     * Shared preference keys for the stored Facebook and Twitter login flags; takeAction flips
     * them and onResume reads them to pick button labels.
     */
    public static final String STATE_FACEBOOK_LOGIN = "state_facebook_login";
    public static final String STATE_TWITTER_LOGIN = "state_twitter_login";
	private Activity mActivity;
	private View mFacebookButton;
	private View mTwitterButton;
	private RelativeLayout mEmailButton;
	private View mLocationButton;
	private View mHotelButton;
	private View mNewsButton;
	private View mMessagesButton;

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Whether the user already knows the drawer; if not, setUp opens it.
	 */
	private boolean mUserLearnedDrawer;

	/**
	 * A flag indicating whether we are coming back from a saved instance state.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * Starts as WEBPAGE, which no button in onClick selects, until a click or a restored state
	 * replaces it.
	 */
	private DrawerPageType mCurrentSelectedPosition = DrawerPageType.WEBPAGE;
	
	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The drawer is always treated as already known to the user.
		mUserLearnedDrawer = true;

		if (savedInstanceState != null) {
			// Reads back the int written by onSaveInstanceState; a missing key gives 0, which maps
			// to FACEBOOK.
			mCurrentSelectedPosition = DrawerPageType.findByValue(savedInstanceState.getInt(STATE_SELECTED_POSITION));
			mFromSavedInstanceState = true;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each button found here must exist in the layout, since its listener is set at once
		// without a null check.
		View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
	
		mFacebookButton = v.findViewById(R.id.facebook_btn);
		mFacebookButton.setOnClickListener(this);
		mTwitterButton = v.findViewById(R.id.twitter_btn);
		mTwitterButton.setOnClickListener(this);
		mEmailButton = (RelativeLayout) v.findViewById(R.id.profile_btn);
		mEmailButton.setOnClickListener(this);
		
		mNewsButton = v.findViewById(R.id.news_btn);
		mNewsButton.setOnClickListener(this);

		mLocationButton = v.findViewById(R.id.location_search_btn);
		mLocationButton.setOnClickListener(this);
		mHotelButton = v.findViewById(R.id.hotel_search_btn);
		mHotelButton.setOnClickListener(this);
		mMessagesButton = v.findViewById(R.id.messages_btn);
		mMessagesButton.setOnClickListener(this);
		
		v.findViewById(R.id.contact_btn).setOnClickListener(this);
		v.findViewById(R.id.privacy_btn).setOnClickListener(this);
		
        // The shared header shows the menu title and hides its back image.
        mTitleLabel = (TextView)v.findViewById(R.id.title_label);
        mTitleLabel.setText(R.string.menu);
        v.findViewById(R.id.back_image).setVisibility(View.INVISIBLE);     
        
		return v;
	}

	@Override
	public void onResume() {
        // Both flags default to false when never stored, so a fresh install shows the login
        // labels.
        final boolean isFacebookLogin = Utils.getSharedBoolean(getActivity(), STATE_FACEBOOK_LOGIN, false);
        final boolean isTwitterLogin = Utils.getSharedBoolean(getActivity(), STATE_TWITTER_LOGIN, false);
        
        // Label updates are wrapped so a runtime failure is only printed and the background
        // queries below still run.
        try{
	        ParseUser user = ParseUser.getCurrentUser();
	        toggleTwitter(isTwitterLogin, user, true);
	        toggleFacebook(isFacebookLogin, user, true);
	        // Email counts as logged in only when a current Parse user exists and is
	        // authenticated.
	        toggleEmail(ParseUser.getCurrentUser() == null ? false : ParseUser.getCurrentUser().isAuthenticated(), user, true);
        
		   toggleDeals(isFacebookLogin, isTwitterLogin);
	        
        }catch (RuntimeException r){
        	r.printStackTrace();
        }

        try{
        	// Empty or failed results disable the news button; otherwise the login state decides
        	// through toggleDeals, so news also needs a login.
        	NewsItem.getQuery().findInBackground(new FindCallback<NewsItem>() {
				@Override
				public void done(List<NewsItem> newsItems, ParseException error) {
					if (newsItems == null || newsItems.isEmpty()) {
						setViewEnabled(false, mNewsButton);
					}else{
						toggleDeals(isFacebookLogin, isTwitterLogin);
					}
				}
			});
        }catch(RuntimeException r){
        	r.printStackTrace();
        }
        // The next three queries disable their button when the result is null or empty and enable
        // it otherwise.
        PushMessage.getQuery().findInBackground(new FindCallback<PushMessage>() {
			@Override
			public void done(List<PushMessage> messages, ParseException error) {
				if (messages == null || messages.isEmpty()) {
					setViewEnabled(false, mMessagesButton);
				}else{
					setViewEnabled(true, mMessagesButton);
				}
			}
		});
        
        Hotel.getQuery().findInBackground(new FindCallback<Hotel>() {
			@Override
			public void done(List<Hotel> hotels, ParseException error) {
				if (hotels == null || hotels.isEmpty()) {
					setViewEnabled(false, mHotelButton);
				}else{
					setViewEnabled(true, mHotelButton);

				}
			}
		});
        PlaceHistory.getQuery().findInBackground(new FindCallback<PlaceHistory>() {
			@Override
			public void done(List<PlaceHistory> places, ParseException error) {
				if (places == null || places.isEmpty()) {
					setViewEnabled(false, mLocationButton);
				}else{
					setViewEnabled(true, mLocationButton);
				}
			}
		});
        
		// The superclass call comes after the queries are started, not before.
		super.onResume();
	}

	/**
	 * News is enabled when any of the Facebook flag, the Twitter flag or an authenticated Parse
	 * user holds; nothing happens before onCreateView has set the button.
	 */
	public void toggleDeals(boolean isFacebookLogin, boolean isTwitterLogin) {
		if (mNewsButton != null) {
			setViewEnabled(isFacebookLogin 
					|| isTwitterLogin
					|| (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()), mNewsButton);
		}
	}

	/**
	 * Posts the change to the UI thread, so callers on any thread can use it; it does nothing
	 * before onAttach sets mActivity. A disabled view also loses its click listener, and enabling
	 * restores this fragment as listener.
	 */
	public void setViewEnabled(final boolean enabled, final View v) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (enabled) {
						v.setEnabled(true);
						v.setOnClickListener(NavigationDrawerFragment.this);
					}else{
						v.setEnabled(false);
						v.setOnClickListener(null);
					}
				}
			});
		}
	}

	/**
	 * Returns false until setUp has supplied the DrawerLayout.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Looks the panel up in the activity's view, so this must run after the activity's layout
		// is set.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Re-runs the label refresh and button queries from onResume each time the drawer
                // opens.
                onResume();
                if (!isAdded()) {
                    return;
                }

                // Records in shared preferences that the drawer has been seen, the first time it
                // is opened while the flag is false.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    Utils.setSharedBoolean(getActivity(), PREF_USER_LEARNED_DRAWER, true);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        });

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

	}


	/**
	 * Records the selection and closes the drawer before dispatching, so the drawer is shut when
	 * the callback runs.
	 */
	private void selectItem(DrawerPageType position) {
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		takeAction(position);
	}

	/**
	 * Forwards to the same callbacks as takeAction but leaves the stored login flags untouched;
	 * the toggle methods call it with shouldLogin false.
	 */
	private void fakeAction(DrawerPageType position, boolean shouldLogin){
		if (mCallbacks != null) {
			switch (position) {
			case TWITTER:
				mCallbacks.onTwitterAction(shouldLogin);
				break;
			case FACEBOOK:
				
				mCallbacks.onFacebookAction(shouldLogin);
				break;
			
			case PROFILE:

				mCallbacks.onEmailAction(shouldLogin);
				break;
			default:
				mCallbacks.onNavigationDrawerItemSelected(position);
				break;
			}
		}
		
	}
	
	/**
	 * Does nothing once onDetach has cleared mCallbacks.
	 */
	private void takeAction(DrawerPageType position) {
		if (mCallbacks != null) {
			boolean login = true;
			switch (position) {
			case FACEBOOK:
				// Flips the stored flag and passes the new value: stored false gives login true,
				// meaning connect, and stored true gives false, meaning disconnect. Twitter below
				// works the same way.
				login = !Utils.getSharedBoolean(getActivity(), STATE_FACEBOOK_LOGIN, false);
				Utils.setSharedBoolean(getActivity(), STATE_FACEBOOK_LOGIN, login);
				mCallbacks.onFacebookAction(login);
				break;
			case TWITTER:
				login = !Utils.getSharedBoolean(getActivity(), STATE_TWITTER_LOGIN, false);
				Utils.setSharedBoolean(getActivity(), STATE_TWITTER_LOGIN, login);
				mCallbacks.onTwitterAction(login);
				break;
			
			case PROFILE:
				// True asks the activity to register or sign in, when there is no current user or
				// it is not authenticated; false asks it to sign out.
				login = ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().isAuthenticated();
				mCallbacks.onEmailAction(login);
				break;
			default:
				mCallbacks.onNavigationDrawerItemSelected(position);
				break;
			}
		}
		
	}

	/**
	 * Shows the logout label only when the stored flag is set and the user is linked to Twitter.
	 * Otherwise it shows the login label, and with withFake it sends onTwitterAction(false) when
	 * the user is still linked; for example, flag false with a linked user triggers that call.
	 */
	public void toggleTwitter(boolean isLogged, ParseUser user, boolean withFake) {
		if (isLogged && ParseTwitterUtils.isLinked(user)) {
			((TextView) mTwitterButton.findViewById(R.id.twitter_label)).setText(R.string.logout_tw);
		}else{
			((TextView) mTwitterButton.findViewById(R.id.twitter_label)).setText(R.string.twitter_login);
			if (withFake && ParseTwitterUtils.isLinked(user)) {
				fakeAction(DrawerPageType.TWITTER, false);
			}
		}
	}
	
	/**
	 * Picks the label from the stored flag alone; when the flag is false and withFake is set, a
	 * user still linked to Facebook triggers onFacebookAction(false).
	 */
	public void toggleFacebook(boolean isLogged, ParseUser user, boolean withFake) {
		if (isLogged) {
			((TextView) mFacebookButton.findViewById(R.id.facebook_label)).setText(R.string.logout_fb);
		}else{
			((TextView) mFacebookButton.findViewById(R.id.facebook_label)).setText(R.string.facebook_login);
			
			if (withFake && ParseFacebookUtils.isLinked(user)) {
				fakeAction(DrawerPageType.FACEBOOK, false);
			}
		}
	}
	
	/**
	 * When not logged in it shows the register label, and with withFake it sends
	 * onEmailAction(false) if the current Parse user is authenticated.
	 */
	public void toggleEmail(boolean isLogged, ParseUser user, boolean withFake) {
		if (isLogged) {
			((TextView) mEmailButton.findViewById(R.id.profile_label)).setText(R.string.sign_out);
		}else{
			((TextView) mEmailButton.findViewById(R.id.profile_label)).setText(R.string.register_with_email);
			if (withFake && ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
				fakeAction(DrawerPageType.PROFILE, false);
			}
		}
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for setViewEnabled, which needs an activity to reach the UI thread.
		mActivity = activity;
		try {
			// The host activity must implement the callbacks; otherwise attaching fails with a
			// ClassCastException carrying that message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the callbacks turns takeAction and fakeAction into no-ops after detaching.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as the enum's int value and read back in onCreate through findByValue.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition.getValue());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Both close and open do nothing until setUp has supplied the DrawerLayout.
	 */
	public void close() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}
	
	public void open() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * The boolean of each action method is true to log in or register and false to log out, as
		 * takeAction and the toggle methods pass it.
		 */
		void onNavigationDrawerItemSelected(DrawerPageType position);
		void onFacebookAction(boolean isConnect);
		void onTwitterAction(boolean isConnect);
		void onEmailAction(boolean isRegister);
	}

	@Override
	public void onClick(View v) {
		// Maps each button id to its page; ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.facebook_btn:
			selectItem(DrawerPageType.FACEBOOK);
			break;
		case R.id.twitter_btn:
			selectItem(DrawerPageType.TWITTER);
			break;
		case R.id.profile_btn:
			selectItem(DrawerPageType.PROFILE);
			break;
		case R.id.news_btn:
			selectItem(DrawerPageType.NEWS);
			break;
		case R.id.location_search_btn:
			selectItem(DrawerPageType.LOCATIONS);
			break;
		case R.id.hotel_search_btn:
			selectItem(DrawerPageType.HOTELS);
			break;
		case R.id.messages_btn:
			selectItem(DrawerPageType.MESSAGES);
			break;
		
		case R.id.contact_btn:
			selectItem(DrawerPageType.CONTACT);
			break;
		case R.id.privacy_btn:
			selectItem(DrawerPageType.PRIVACY);
			break;
		
		default:
			break;
		}
	}


}
