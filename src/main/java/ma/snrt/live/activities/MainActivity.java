/*
 * Shows the home screen of a live TV and radio app. It has a grid that switches between a TV list
 * and a radio list, a drawer with language buttons and two web-page links, a banner image and ads.
 * The chosen language is kept in the "snrt" preferences and the TV/radio choice in "SNRTLIVE", and
 * onCreate reads both back. Choosing a language rewrites the locale and restarts the activity with
 * a "lang_changed" extra, which skips the full-screen ad. An intent carrying "channel_index",
 * whether at creation or delivered later, opens the radio detail screen on top. onCreate registers
 * a token receiver and onDestroy removes it.
 */
package ma.snrt.live.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Locale;

import ma.snrt.live.R;
import ma.snrt.live.adapters.ChannelAdapter;
import ma.snrt.live.adapters.NavigationAdapter;
import ma.snrt.live.models.Channel;
import ma.snrt.live.models.NavigationItem;
import ma.snrt.live.utils.CustomTextView;
import ma.snrt.live.utils.Utils;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Remote banner loaded by loadBanner; if the load fails, the bundled home image is shown
	 * instead.
	 */
	String BannerUrl = "http://media.example/smart/baniere.png";
	/**
	 * The "snrtLive" preferences are handed to every ChannelAdapter; preference names are
	 * case-sensitive, so this is a different file from "SNRTLIVE".
	 */
	private SharedPreferences mPrefs;
	/**
	 * Last channel index taken from an intent; getIntExtra yields 0 when the value is missing or
	 * not an int.
	 */
	private int channel_index;
	private LinearLayout radioContainer;
	private LinearLayout tvContainer;
	private LinearLayout arabeContainer;
	private LinearLayout francaisContainer;
	/**
	 * Rebuilt on every TV/radio switch; onResume relies on it being non-null, which the
	 * setContainerSelected call in onCreate ensures.
	 */
	private ChannelAdapter mAdapter;
	ImageView bannerImage;
	private GridView mListView;
	ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Both lists are filled once in onCreate; switching tabs only changes which list backs a new
	 * adapter.
	 */
	private ArrayList<Channel> mChannels;
	private ArrayList<Channel> mRadios;
	/**
	 * Assigned only once an interstitial has loaded successfully; it stays null otherwise.
	 */
	private InterstitialAd mInterstitialAd;

	private AdView mAdView;
	private MyReceiver mReceiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPrefs = getSharedPreferences("snrtLive", 0);
		// Launched from a notification: the radio screen opens at once, while this activity
		// finishes its setup underneath.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("channel_index")) {
			Log.e("from", "notification");
			channel_index = getIntent().getIntExtra("channel_index", 0);
			startActivity(new Intent(MainActivity.this, RadioDetailActivity.class).putExtra("channel_index", channel_index));
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mAdView = findViewById(R.id.adView);
		mListView = (GridView) (findViewById(R.id.main_listview));
		tvContainer = (LinearLayout) findViewById(R.id.main_tv_container);
		radioContainer = (LinearLayout) findViewById(R.id.main_radio_container);
		arabeContainer = (LinearLayout) findViewById(R.id.navigation_arabe_container);
		francaisContainer = (LinearLayout) findViewById(R.id.navigation_francais_container);
		bannerImage = findViewById(R.id.channel_image);
		tvContainer.setOnClickListener(this);
		radioContainer.setOnClickListener(this);
		arabeContainer.setOnClickListener(this);
		francaisContainer.setOnClickListener(this);
		loadBanner();
		mChannels = getChannels();
		mRadios = getRadios();
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
		drawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mDrawerToggle.syncState();
		Utils.setActivity(this);
		// On the first launch Arabic is stored as the language and the flag is cleared, so later
		// launches keep whatever the user picked.
		boolean isFirstLaunch = getSharedPreferences("snrt", 0).getBoolean("isFirstLaunch", true);
		if (isFirstLaunch) {
			getSharedPreferences("snrt", 0).edit().putString("lang", "ar").commit();
			getSharedPreferences("snrt", 0).edit().putBoolean("isFirstLaunch", false).commit();
		}
		// setArabeSelected and setFrenchSelected also write "lang", so any stored value other than
		// "ar" (case-insensitive) ends up rewritten as "fr".
		String currentLang = getSharedPreferences("snrt", 0).getString("lang", "ar");
		if (currentLang.equalsIgnoreCase("ar")) {
			setArabeSelected();
		} else {
			setFrenchSelected();
		}
		// The locale must be applied before fillNavigation and setContainerSelected, so that their
		// getString calls return text in the chosen language.
		setLocal();
		fillNavigation();
		// Restores the last tab, falling back to TV when nothing is stored.
		boolean isTv = getSharedPreferences("SNRTLIVE", 0).getBoolean("isTV", true);
		setContainerSelected(isTv);
		((CustomTextView) findViewById(R.id.navigation_text)).setText(getString(R.string.copyright));
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Log.e("MainActivity", "Ad banner loaded");
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				Log.e("MainActivity", "Ad failed to load " + adError.getMessage());
				// The banner view is hidden on failure so no empty ad slot remains on screen.
				mAdView.setVisibility(View.GONE);
			}
		});
		// Restarts triggered by a language change carry "lang_changed", so the interstitial is
		// requested only on a normal launch.
		if (!getIntent().hasExtra("lang_changed")) {
			AdRequest adIntertitielRequest = new AdRequest.Builder().build();
			InterstitialAd.load(this, getString(R.string.ad_intertitiel),
					adIntertitielRequest, new InterstitialAdLoadCallback() {

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError adError) {
							super.onAdFailedToLoad(adError);
						}

						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							super.onAdLoaded(interstitialAd);
							mInterstitialAd = interstitialAd;
							// The ad is shown as soon as it loads; a load failure does nothing
							// more, so no interstitial appears.
							mInterstitialAd.show(MainActivity.this);
						}
					});
		}
		// The push token comes from the app's own push service, so its receiver is not exported;
		// onDestroy removes it. POST_NOTIFICATIONS is a runtime permission only from API 33, so
		// older versions skip the request; 2000 is the request code.
		mReceiver = new MyReceiver();
		IntentFilter tokenFilter = new IntentFilter("com.huawei.codelabpush.ON_NEW_TOKEN");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, tokenFilter, Context.RECEIVER_NOT_EXPORTED);
			// check if have permissions or prompt for permission
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2000);                        }
		} else {
			registerReceiver(mReceiver, tokenFilter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration at the end of onCreate and runs before the superclass
		// teardown.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void loadBanner() {
		RequestOptions options = new RequestOptions();
		// ALL caches both the downloaded data and the resized result, so later launches can reuse
		// the banner.
		options.diskCacheStrategy(DiskCacheStrategy.ALL);
		options.error(R.drawable.home_img);
		Glide.with(this).load(BannerUrl).apply(options).into(bannerImage);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same handling as in onCreate, for intents delivered to this already-created instance.
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("channel_index")) {
				channel_index = intent.getIntExtra("channel_index", 0);
				startActivity(new Intent(MainActivity.this, RadioDetailActivity.class).putExtra("channel_index", channel_index));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the tab labels and colours, stores the choice under "isTV", and swaps the grid to a
	 * new adapter over mChannels or mRadios built with the current language.
	 */
	private void setContainerSelected(boolean isTv) {
		((CustomTextView) findViewById(R.id.main_radio_text)).setText(getString(R.string.radio));
		((CustomTextView) findViewById(R.id.main_tv_text)).setText(getString(R.string.tv));
		getSharedPreferences("SNRTLIVE", 0).edit().putBoolean("isTV", isTv).commit();
		if (isTv) {
			tvContainer.setBackgroundColor(getResources().getColor(R.color.container_selected));
			radioContainer.setBackgroundColor(getResources().getColor(R.color.container_unselected));
			((CustomTextView) findViewById(R.id.main_tv_text))
					.setTextColor(getResources().getColor(R.color.container_text_selected));
			((CustomTextView) findViewById(R.id.main_radio_text))
					.setTextColor(getResources().getColor(R.color.container_text_unselected));
			// The old adapter is detached before the new one is attached.
			mListView.setAdapter(null);
			Log.e("MainActivity",
					"lang: " + getSharedPreferences("snrt", 0).getString("lang", "ar"));
			this.mAdapter = new ChannelAdapter(mChannels, this, mPrefs,
					getSharedPreferences("snrt", 0).getString("lang", "ar"));
			mListView.setAdapter(mAdapter);
		} else {
			tvContainer.setBackgroundColor(getResources().getColor(R.color.container_unselected));
			radioContainer.setBackgroundColor(getResources().getColor(R.color.container_selected));
			((CustomTextView) findViewById(R.id.main_tv_text))
					.setTextColor(getResources().getColor(R.color.container_text_unselected));
			((CustomTextView) findViewById(R.id.main_radio_text))
					.setTextColor(getResources().getColor(R.color.container_text_selected));
			mListView.setAdapter(null);
			this.mAdapter = new ChannelAdapter(mRadios, this, mPrefs,
					getSharedPreferences("snrt", 0).getString("lang", "ar"));
			mListView.setAdapter(mAdapter);
		}
	}

	protected void onResume() {
		super.onResume();
		this.setLocal();
		// Reapplies the stored locale and redraws the grid cells on every return to this screen.
		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		// Each container maps to a tab switch or a language change; clicks from other view ids
		// fall through and do nothing.
		switch (view.getId()) {
			case R.id.main_tv_container:
				setContainerSelected(true);
				break;
			case R.id.main_radio_container:
				setContainerSelected(false);
				break;
			case R.id.navigation_arabe_container:
				setLangSelected(true);
				break;
			case R.id.navigation_francais_container:
				setLangSelected(false);
				break;
		}
	}

	/**
	 * Both branches store the language and restart, so tapping the language already in use still
	 * restarts the activity.
	 */
	private void setLangSelected(boolean isArab) {
		if (isArab) {
			setArabeSelected();
			getSharedPreferences("snrt", 0).edit().putString("lang", "ar").commit();
			this.changeLangageAndRestart();
		} else {
			setFrenchSelected();
			getSharedPreferences("snrt", 0).edit().putString("lang", "fr").commit();
			this.changeLangageAndRestart();
		}
	}

	private void setArabeSelected() {
		arabeContainer.setBackgroundColor(getResources().getColor(R.color.container_selected));
		francaisContainer.setBackgroundColor(getResources().getColor(R.color.container_unselected));
		((CustomTextView) findViewById(R.id.navigation_arabe_text))
				.setTextColor(getResources().getColor(R.color.container_text_selected));
		((CustomTextView) findViewById(R.id.navigation_francais_text))
				.setTextColor(getResources().getColor(R.color.container_text_unselected));
		// Also persists "ar", so calling this from onCreate rewrites the stored language.
		getSharedPreferences("snrt", 0).edit().putString("lang", "ar").commit();
	}

	private void setFrenchSelected() {
		arabeContainer.setBackgroundColor(getResources().getColor(R.color.container_unselected));
		francaisContainer.setBackgroundColor(getResources().getColor(R.color.container_selected));
		((CustomTextView) findViewById(R.id.navigation_arabe_text))
				.setTextColor(getResources().getColor(R.color.container_text_unselected));
		((CustomTextView) findViewById(R.id.navigation_francais_text))
				.setTextColor(getResources().getColor(R.color.container_text_selected));
		getSharedPreferences("snrt", 0).edit().putString("lang", "fr").commit();
	}

	/**
	 * Finishes this instance and starts a fresh one, whose onCreate reads the new language from
	 * preferences; the extra suppresses the interstitial there.
	 */
	private void changeLangageAndRestart() {
		Intent refresh = new Intent(this, MainActivity.class);
		refresh.putExtra("lang_changed", true);
		refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(refresh);
	}

	/**
	 * Maps the stored language to a locale, for example "ar" to ar_MA and "fr" (or any other
	 * value) to fr_FR, then updates the resources configuration so later getString calls use it.
	 */
	private void setLocal() {
		String lang = getSharedPreferences("snrt", 0).getString("lang", "ar");
		String countryBylang = "";
		if (lang.equals("ar"))
			countryBylang = "MA";
		else
			countryBylang = "FR";
		Locale locale = new Locale(lang, countryBylang);
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * Builds two drawer entries, each holding a ready Intent for WebViewActivity whose "type"
	 * extra is "gcu" or "about".
	 */
	private void fillNavigation() {
		ArrayList<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
		navigationItems.add(new NavigationItem(getString(R.string.action_gcu), R.drawable.ic_drawer_cgu,
				new Intent(MainActivity.this, WebViewActivity.class)
						.putExtra("type", "gcu")));
		navigationItems.add(new NavigationItem(getString(R.string.action_about), R.drawable.ic_drawer_about,
				new Intent(MainActivity.this, WebViewActivity.class).putExtra("type", "about")));
		NavigationAdapter navigationAdapter = new NavigationAdapter(navigationItems, MainActivity.this);
		((ListView) findViewById(R.id.navigation_list)).setAdapter(navigationAdapter);
	}

	@Override
	public void onBackPressed() {
		// Back always asks for confirmation instead of closing the activity directly.
		showExitAlert();
	}

	private void showExitAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
		// Not cancelable, so only the Yes or No buttons close the dialog.
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Exiting resets the tab to TV, so the next launch opens on the TV list whatever
				// was last chosen.
				getSharedPreferences("SNRTLIVE", 0).edit().putBoolean("isTV", true).commit();
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Logs the value of the "token" extra when the token action arrives and ignores any other
	 * action.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.huawei.codelabpush.ON_NEW_TOKEN".equals(intent.getAction())) {
				String receiveToken = intent.getStringExtra("token");
				Log.e("MainActivity", "hms push token : " + receiveToken);
			}
		}
	}

}
