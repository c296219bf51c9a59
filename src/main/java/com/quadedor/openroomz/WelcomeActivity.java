/*
 * Runs the welcome flow: a pager of full-screen image slides with captions, ending on a slide that
 * reveals sign-in options for Facebook, Twitter or email sign-up, plus a dialog for email sign-in.
 * onCreate picks between the full walkthrough and a single-slide mode, wires every button and
 * pager listener, and sets the first caption. Moving between pages swaps the menu's visibility and
 * the role of the first bottom button. Each successful sign-in, link or sign-up, and the skip
 * button, starts MainActivity and finishes this activity.
 */
package com.quadedor.openroomz;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadedor.openroomz.fragments.DrawableFragment;
import com.quadedor.openroomz.navigation.NavigationDrawerFragment;
import com.quadedor.openroomz.webview.MainActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Intent extra key; when its boolean is true, onCreate swaps in SLIDES_ALT and a single blank
     * caption, so the sign-in menu shows at once.
     */
    public static final String ONLY_SIGN_UP_ARG = "onlysignupkey";
    /**
     * Slide drawables in pager order; the last index always counts as the sign-up page, so with
     * these seven slides index 6 shows the menu.
     */
    int[] SLIDES = {R.drawable.slide1, R.drawable.slide2, R.drawable.slide3,
            R.drawable.slide4, R.drawable.slide5, R.drawable.slide6, R.drawable.blur};

    /**
     * Single-slide replacement for SLIDES, used only in sign-up-only mode.
     */
    int[] SLIDES_ALT = {R.drawable.blur};

    /**
     * Captions keyed by page position; positions without an entry leave the current text in place
     * (see setupText).
     */
    private HashMap<Integer, String> TEXT_ARRAY;

    ViewPager mViewPager;
    CirclePageIndicator mCirclePageIndicator;
    ScrollView mMenu;
    TextView mText;
    LinearLayout mButtons;
    Button mSignUpButton;
    /**
     * Forwards every result to ParseFacebookUtils so the Facebook link started from the menu can
     * finish and reach its SaveCallback.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        if (getActionBar() != null)
            getActionBar().hide();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Marks the walkthrough as seen as soon as this screen opens, whether or not the user
        // signs in.
        Utils.setSharedBoolean(this, SplashScreen.PREF_USER_WALKTHROUGH_DONE, true);
        // With the extra set, SLIDES has length 1 and TEXT_ARRAY size 1; later checks on both
        // sizes depend on this branch.
        if (getIntent()!=null&&getIntent().getBooleanExtra(ONLY_SIGN_UP_ARG, false)) {
            SLIDES = SLIDES_ALT;
            TEXT_ARRAY = new HashMap<>();
            TEXT_ARRAY.put(0, "");
        } else {
            TEXT_ARRAY = new HashMap<>();
            TEXT_ARRAY.put(0, "Where will you go next?");
            TEXT_ARRAY.put(1, "Compare all travel sites with one\nsimple search.");
            TEXT_ARRAY.put(2, "Hotels in over 120,000 cities, with\nover 5,000,000 deals.");
            TEXT_ARRAY.put(3, "Guaranteed best hotel price. No\nbooking fee, no mark up.");
            TEXT_ARRAY.put(4, "We made it so easy to search,\ncompare, and book.");
            TEXT_ARRAY.put(5, "Register now to get access to\nour exclusive hotel deals.");
            TEXT_ARRAY.put(6, "");
        }

        mText = (TextView)findViewById(R.id.walktthrough_text);
        // Lets links inside caption text respond to taps.
        mText.setMovementMethod(LinkMovementMethod.getInstance());

        mViewPager = (ViewPager)findViewById(R.id.walkthrough_view_pager);
        mCirclePageIndicator = (CirclePageIndicator)findViewById(R.id.walkthrough_dots);
        mMenu = (ScrollView) findViewById(R.id.walkthrough_menu);

        mMenu.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Links Facebook onto the signed-in user if one exists, otherwise onto a fresh
                // ParseUser.
                final ParseUser user;
                if (ParseUser.getCurrentUser() == null) {
                    user = new ParseUser();
                } else
                    user = ParseUser.getCurrentUser();
                ParseFacebookUtils.linkWithReadPermissionsInBackground(user,
                        WelcomeActivity.this, MainActivity.FB_PERMISSIONS, new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        // Success is judged by whether the user is now linked, not by ex; on
                        // failure nothing is shown and the screen stays.
                        if (user != null && ParseFacebookUtils.isLinked(user)) {
                            Utils.setSharedBoolean(WelcomeActivity.this, NavigationDrawerFragment.STATE_FACEBOOK_LOGIN, true);
                            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                });
            }
        });
        mMenu.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParseUser user;
                if (ParseUser.getCurrentUser() == null) {
                    user = new ParseUser();
                } else
                    user = ParseUser.getCurrentUser();
                ParseTwitterUtils.link(user, WelcomeActivity.this, new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        // Same rule as the Facebook path: only a linked user moves on, and the
                        // Twitter flag is stored for the navigation drawer.
                        if (user != null && ParseTwitterUtils.isLinked(user)) {
                            Utils.setSharedBoolean(WelcomeActivity.this, NavigationDrawerFragment.STATE_TWITTER_LOGIN, true);
                            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                });
            }
        });
        mSignUpButton = (Button) findViewById(R.id.sign_up);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five fields must be non-empty and the email must match the platform email
                // pattern; otherwise a toast asks for all fields.
                if (!TextUtils.isEmpty(getEmail()) &&
                        !TextUtils.isEmpty(getFirstName()) && !TextUtils.isEmpty(getLastName()) &&
                        !TextUtils.isEmpty(getPassword()) && !TextUtils.isEmpty(getVerPassword()) &&
                        Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
                    // Both passwords must match exactly; on mismatch both boxes are cleared so the
                    // user retypes them.
                    if (!TextUtils.isEmpty(getPassword()) &&
                            getPassword().equals(getVerPassword())) {
                        signUpCall();
                    } else {
                        Toast.makeText(WelcomeActivity.this, "Password mismatch", Toast.LENGTH_SHORT).show();
                        clearPasswords();
                    }
                } else {
                    Toast.makeText(WelcomeActivity.this, "Fill in all fields, cannot proceed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mButtons = (LinearLayout)findViewById(R.id.walkthrough_buttons);
        mButtons.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the last slide, the one that shows the sign-up menu; with seven
                // slides this is index 6.
                mViewPager.setCurrentItem(SLIDES.length - 1, true);
            }
        });
        // A one-entry caption map means sign-up-only mode, where there is no later page to jump
        // to, so the button opens the sign-in dialog instead.
        if (TEXT_ARRAY.size() == 1) {
            ((Button)mButtons.getChildAt(0)).setText("Sign in");
            ((Button)mButtons.getChildAt(0)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignInDialog();
                }
            });
        } else
            mButtons.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(SLIDES.length - 1, true);
                }
            });

        // Second bottom button goes straight to MainActivity without signing in.
        mButtons.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish();
            }
        });

        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return DrawableFragment.create(SLIDES[position]);
            }

            @Override
            public int getCount() {
                return SLIDES.length;
            }
        });
        mViewPager.setPageTransformer(false, new FadePageTransformer());
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setCurrentItem(0);

        // onPageSelected fires only when the page changes, so the caption for the first page is
        // set here.
        setupText(0);

        // With one slide no page change ever happens, so the last-page setup from onPageSelected
        // is done here instead, including a caption tap that opens sign-in.
        if (SLIDES.length == 1) {
            mCirclePageIndicator.setVisibility(View.INVISIBLE);
            mMenu.setVisibility(View.VISIBLE);
            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignInDialog();
                }
            });
        }

        // Registered on the indicator because it is bound to the pager and relays page changes to
        // this listener.
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setupText(position);
                // Reaching the last page hides the dots, shows the menu and turns the first button
                // into "Sign in"; any other page reverses this and makes it a "Sign up" jump to
                // the end.
                if (position == SLIDES.length - 1) {
                    mCirclePageIndicator.setVisibility(View.INVISIBLE);
                    mMenu.setVisibility(View.VISIBLE);
                    ((Button)mButtons.getChildAt(0)).setText("Sign in");
                    ((Button)mButtons.getChildAt(0)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSignInDialog();
                        }
                    });
                } else {
                    mCirclePageIndicator.setVisibility(View.VISIBLE);
                    mMenu.setVisibility(View.GONE);
                    // Clears the caption tap set in single-slide mode, so captions on ordinary
                    // pages do nothing when tapped.
                    mText.setOnClickListener(null);
                    ((Button)mButtons.getChildAt(0)).setText("Sign up");
                    ((Button)mButtons.getChildAt(0)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(SLIDES.length - 1, true);
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void clearPasswords() {
        ((EditText)findViewById(R.id.password)).setText("");
        ((EditText)findViewById(R.id.ver_password)).setText("");
    }

    private String getEmail() {
        return ((EditText)findViewById(R.id.email)).getText().toString();
    }

    private String getFirstName() {
        return ((EditText)findViewById(R.id.first_name)).getText().toString();
    }

    private String getLastName() {
        return ((EditText)findViewById(R.id.last_name)).getText().toString();
    }

    private String getPassword() {
        return ((EditText)findViewById(R.id.password)).getText().toString();
    }

    private String getVerPassword() {
        return ((EditText)findViewById(R.id.ver_password)).getText().toString();
    }

    /**
     * Builds and signs up a user with the email as both email and username; first and last names
     * go in as extra fields.
     */
    private void signUpCall() {
        ParseUser user;
        if (ParseUser.getCurrentUser() == null)
            user = new ParseUser();
        else
            user = ParseUser.getCurrentUser();
        // An already authenticated user is logged out and replaced, so a sign-up never overwrites
        // a signed-in account's email, name or password.
        if (user.isAuthenticated()) {
            ParseUser.logOut();
            user = new ParseUser();
        }
        user.setEmail(getEmail());
        user.setPassword(getPassword());
        user.setUsername(getEmail());
        user.put("firstName", getFirstName());
        user.put("lastName", getLastName());

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // A taken username or email means the user already has an account, so the user
                // is offered sign-in instead. Success goes on to MainActivity; any other error is
                // shown and the form stays.
                if (e != null && (e.getCode() == ParseException.EMAIL_TAKEN || e.getCode() == ParseException.USERNAME_TAKEN)) {
                    showSignInDialog();
                } else if (e == null) {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                } else {
                    Toast.makeText(WelcomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds an email and password dialog in code, pre-filling the email from the sign-up form
     * when it has one.
     */
    private void showSignInDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText emailBox = new EditText(this);
        emailBox.setHint("Email");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emailBox.getLayoutParams();
        if (params == null)
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, not dp, so their visual size varies with screen density.
        params.setMargins(20, 0, 20, 0);
        emailBox.setLayoutParams(params);
        emailBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (!TextUtils.isEmpty(getEmail()))
            emailBox.setText(getEmail());
        else
            emailBox.setText("");
        layout.addView(emailBox);

        final EditText passwordBox = new EditText(this);
        passwordBox.setHint("Password");
        passwordBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        params = (LinearLayout.LayoutParams) passwordBox.getLayoutParams();
        if (params == null)
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        passwordBox.setLayoutParams(params);
        layout.addView(passwordBox);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The positive button gets a null listener here and a real one after show(), so a failed
        // login does not close the dialog on its own.
        dialog.setPositiveButton("Sign in", null);
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.cancel();
            }
        });
        dialog.setTitle("Sign in with email");
        dialog.setView(layout);
        final AlertDialog d = dialog.create();
        d.show();

        // After 200 ms, moves focus to the password box and keeps the keyboard visible; any
        // exception is swallowed so a closed dialog does nothing.
        emailBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (passwordBox.requestFocus()) {
                        WelcomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                } catch (Exception ex) {
                }
            }
        }, 200);


        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads both boxes by position in the layout: child 0 is the email, child 1 the
                // password.
                String email = ((EditText)layout.getChildAt(0)).getText().toString();
                String password = ((EditText)layout.getChildAt(1)).getText().toString();

                // A user who is already authenticated skips the login call and goes on directly.
                if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
                    if (d.isShowing())
                        d.dismiss();
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                } else
                    ParseUser.logInInBackground(email, password, new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            // Both a user and no error are required; any other outcome shows a
                            // toast and leaves the dialog open for retry.
                            if (user != null && e == null) {
                                if (d.isShowing())
                                    d.dismiss();
                                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                                finish();
                            } else {
                                Toast.makeText(WelcomeActivity.this, "Wrong email or password", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            }
        });
    }

    /**
     * Sets the caption for a page only when the view, the map and an entry for that position all
     * exist; otherwise the old text stays.
     */
    public void setupText(int position) {
        if (mText != null && TEXT_ARRAY != null && TEXT_ARRAY.get(position) != null)
            mText.setText(TEXT_ARRAY.get(position));
    }

    /**
     * Cross-fades pages in place instead of sliding them: position is the page's offset from the
     * centre, where 0 is the current page and plus or minus 1 is a whole page away.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            // Pages a full page or more away are made invisible.
            if (position <= -1.0F || position >= 1.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0F);
            } else {
                // The shift against position cancels the pager's scroll, so the page stays put
                // while its alpha falls: at 0.25, translation is minus a quarter of the width and
                // alpha is 0.75.
                view.setTranslationX(view.getWidth() * -position);
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

}
