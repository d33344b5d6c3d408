/*
 * Drives a paged grid of radio station buttons: tapping a button plays that station's stream
 * through RadioManager, and the PlaybackListener callbacks from the manager update the play/stop
 * button, the selected button's background or blink, and the metadata text. Station names and
 * stream addresses arrive through LoadStationsTask, which fills the shared stations array that
 * every click handler indexes. On the first run that task also reads a base address and a settings
 * file. selectedIndex ties the button handlers, togglePlayback and the callbacks together, and
 * stays -1 until a station is tapped. Three page layouts are switched by arrow buttons or
 * horizontal flings, and interstitial ads are shown between actions once adCounter climbs to zero.
 */
package dalnonix.rmorocco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import dalnonix.rmorocco.library.RadioManager;
import dalnonix.rmorocco.library.PlaybackListener;

/**
 * Receives playback callbacks from the RadioManager it registers with in onCreate; most callbacks
 * that touch views post their work with runOnUiThread.
 */
public class page1 extends Activity implements PlaybackListener {
	// Constants
	private static final int TOTAL_STATION_BUTTONS = 60; // 60 buffer buttons, but typically fewer are shown
	/**
	 * Buttons 0-19 sit on page 1, 20-39 on page 2 and 40-59 on page 3; initStationButtons uses
	 * this to pick the id base for each index.
	 */
	private static final int STATIONS_PER_PAGE = 20;

	// UI Views
	private LinearLayout page1Layout;
	private LinearLayout page2Layout;
	private LinearLayout page3Layout;
	private TextView titleText;
	private TextView metadataText;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private ImageButton pageNumberButton;
	private ImageButton playStopButton;
	private FrameLayout touchFrame;

	// Data Models
	private Station[] stations;
	/**
	 * Holds all 60 buttons, while resetStationViews, the enable and disable helpers and
	 * clearStationAnimations only touch the first stationCount of them.
	 */
	private NotificationView[] stationButtons;

	// Animations
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation slideInReverseAnimation;
	private Animation slideOutReverseAnimation;
	private Animation blinkAnimation;

	// Managers & External Services
	private RadioManager radioManager = RadioManager.with(this);
	private GestureDetector gestureDetector;
	private InterstitialAd interstitialAd;
	private AdView bannerAd;
	private VolumeObserver volumeObserver;

	// State Management
	private int selectedIndex = -1;
	/**
	 * Raised by one on every station tap or toggle, and an interstitial is shown only when it is
	 * at least 0. After an ad is dismissed it restarts at -adStartDelay, so with adStartDelay 4 it
	 * goes -4, -3, -2, -1, 0 and the fourth action after that shows the next ad.
	 */
	private int adCounter = -1;
	/**
	 * Set in onPostExecute so that later onResume calls do not start the initial load again.
	 */
	private boolean stationsLoaded;
	/**
	 * Shared by every retry path: each NullPointerException during play raises it, retries happen
	 * while it is below 3, and reaching 3 shows the restart dialog.
	 */
	private int nb_err;

	// App Configuration (Loaded from Strings)
	private int stationCount;
	private String connectedMessage;
	private String networkErrorTitle;
	private String networkErrorMessage;
	private String exitButtonLabel;
	private String addressFileUrl;
	private String errorMessage;
	private String developerId;
	private String packageId;
	private String baseUrl; // base address, read on the initial load and kept for reloads

	// Ad Configuration (Remote)
	private int adBaseCount;
	private int adStepDivisor;
	private int minAdGap;
	private int ratePromptHours;
	private int buttonsBeforeAd;
	private int adStartDelay;

	// Helper to load bitmaps with scaling to avoid OOM
	private static Bitmap decodeResource(Resources res, int resId)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		while (options.inSampleSize <= 32)
		{
			try
			{
				bitmap = BitmapFactory.decodeResource(res, resId, options);
				break; // Success
			}
			catch (OutOfMemoryError e)
			{
				// If we run out of memory, increase sample size and try again
				options.inSampleSize++;
			}
		}

		return bitmap;
	}

	/**
	 * Restores every shown station button to the d6 background without animation, clears both
	 * texts and sets the play/stop button to d4; it runs on track end and right after a new
	 * station starts.
	 */
	private void resetStationViews(){
		for (int i = 0; i < stationCount; i++) {
			stationButtons[i].getNotificationButton().setBackgroundResource(R.drawable.d6);
			stationButtons[i].getNotificationButton().clearAnimation();
		}
		titleText.setText("");
		metadataText.setText("");
		setImageResource(playStopButton, R.drawable.d4);
	}
	/**
	 * Shares the app link through shareApp.
	 */
	public void partager(View view) {
		shareApp();
	}
	/**
	 * Runs on every return to the foreground. It checks the network and loads the stations the
	 * first time, reloads the banner, reconnects the radio manager if needed, requests a fresh
	 * interstitial and registers a new volume observer that onPause unregisters.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkNetworkAndLoad();

		// Load banner ad
		bannerAd = findViewById(R.id.banniere_ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);

		// Connect the radio manager if it is not connected
		if (!radioManager.isConnected()) {
			radioManager.connect();
		}

		// Load interstitial for next time
		loadInterstitial(getString(R.string.str7));

		// Initialize volume control UI
		initVolumeControl();
	}
	/**
	 * Binds the seek bar to the music stream: its range is the stream maximum and its start
	 * position the current volume. Each move writes the volume with flags 0, so the system volume
	 * panel is not shown.
	 */
	private void initVolumeControl() {
		volumeObserver = new VolumeObserver(this, new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, volumeObserver);

		volumeObserver.volumeSeekBar = findViewById(R.id.barre_de_recherche);
		volumeObserver.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		volumeObserver.volumeSeekBar.setMax(volumeObserver.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeObserver.volumeSeekBar.setProgress(volumeObserver.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeObserver.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volumeObserver.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume registers a new observer, so this one stops here
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop playback
		radioManager.stop();
		// Disconnect the radio manager
		try {
			radioManager.disconnect();
		} catch (IllegalArgumentException iae) {
			// Already disconnected
		}
	}
	/**
	 * Counts one ad action, then, with a station selected, stops it or starts it again. A
	 * NullPointerException from playStation, for example while stations[selectedIndex] is still
	 * null, starts a reload task that plays this index when it ends. That happens twice at most;
	 * the third failure shows a dialog whose OK starts a new page1.
	 */
	public void togglePlayback()
	{
		showInterstitialIfReady(); // Show ad between actions

		// Toggle Play/Stop
		if (selectedIndex != -1)
		{
			if (radioManager.isPlaying())
			{
				// Currently playing, perform Stop
				radioManager.stop();
				setImageResource(playStopButton, R.drawable.d4);
				// After a stop the selected button blinks until the next play clears the
				// animation.
				stationButtons[selectedIndex].getNotificationButton().startAnimation(blinkAnimation);
			}
			else
			{
				// Stopped, perform Play
				clearStationAnimations();
				setImageResource(playStopButton, R.drawable.d3);
				stationButtons[selectedIndex].getNotificationButton().setBackgroundResource(R.drawable.d8);
				try
				{
					playStation(radioManager,stations, selectedIndex);
				}
				catch(NullPointerException e)
				{
					nb_err++;
					if (nb_err < 3)
					{
						new LoadStationsTask(radioManager,stations, selectedIndex).execute();
					}
					else
					{
						final AlertDialog.Builder dialog_erreur = new AlertDialog.Builder(new ContextThemeWrapper(this,  android.R.style.Theme_Black));
						dialog_erreur.setTitle("Error");
						dialog_erreur.setMessage("An error occured, the application has to be restarted");

						dialog_erreur.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoge, int id) {
								Intent intent = new Intent(page1.this,page1.class);
								startActivity(intent);
							}
						});
						dialog_erreur.create().show();
					}
				}
			}
		}
	}

	/**
	 * Disabled by onError and enabled again by onPlay or onBuffering.
	 */
	private void disableStationButtons() {
		for (int i = 0; i < stationCount; i++) {
			stationButtons[i].getNotificationButton().setEnabled(false);
		}
	}

	private void enableStationButtons() {
		for (int i = 0; i < stationCount; i++) {
			stationButtons[i].getNotificationButton().setEnabled(true);
		}
	}

	private void clearStationAnimations() {
		for (int i = 0; i < stationCount; i++) {
			stationButtons[i].getNotificationButton().clearAnimation();
		}
	}

	/**
	 * The disabling is posted to the UI thread, so it runs there whichever thread reports the
	 * error.
	 */
	@Override
	public void onError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disableStationButtons();
			}
		});
	}
	/**
	 * The listener is registered before connect. loadStrings must run before initViews, which
	 * sizes stations by stationCount and hides page-3 buttons at or past that count.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_1);

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Receive playback callbacks in this activity
		radioManager.registerListener(this);
		radioManager.setVerbose(false);
		radioManager.connect();

		loadStrings();
		initViews();

	}

	/**
	 * Without a network, a dialog offers a retry that calls back here, or an exit. With a network,
	 * the first call starts a task with a null manager, which marks the initial load: the base
	 * address and ad settings are fetched and nothing is played.
	 */
	private void checkNetworkAndLoad() {
		if (!isNetworkAvailable()) {
			showNoNetworkDialog(this);
		} else if (!stationsLoaded) {
			new LoadStationsTask(null, null, 0).execute();
		}
	}
	private void showNoNetworkDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Black));
		builder.setTitle(networkErrorTitle);
		builder.setMessage(networkErrorMessage)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						checkNetworkAndLoad();
					}
				})
				.setNegativeButton(exitButtonLabel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						System.exit(0);
					}
				});
		builder.create().show();
	}

	/**
	 * Stores the loaded ad in interstitialAd or clears it on failure; the load finishes later, so
	 * showInterstitialIfReady may still find null right after this call.
	 */
	private void loadInterstitial(String adUnitId) {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, adUnitId, adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
						Log.i("AdLoaded", "onAdLoaded");
					}
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.i("LoadAdError", loadAdError.getMessage());
						interstitialAd = null;
					}
				});
	}

	/**
	 * The counter is raised before the check, so the rate prompt shows on the action that brings
	 * it to -buttonsBeforeAd; with adStartDelay 4 and buttonsBeforeAd 3, that is the first action
	 * after an ad is dismissed.
	 */
	private void showInterstitialIfReady()
	{
		adCounter++;
		if(adCounter == -buttonsBeforeAd) {
			new RatePrompt(ratePromptHours);
			RatePrompt.showRateDialogIfDue(this);
		}

		if (interstitialAd != null)
		{
			// The callback is set before show, so a dismissal can restart the counter and request
			// the next ad. Clearing interstitialAd once the ad is shown keeps the same ad from
			// being shown twice.
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
			{
				@Override
				public void onAdDismissedFullScreenContent()
				{
					bannerAd.setVisibility(View.VISIBLE);
					Log.d("TAG", "The ad was dismissed.");
					adCounter = -adStartDelay;
					loadInterstitial(getString(R.string.str7));
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError)
				{
					Log.d("TAG", "The ad failed to show.");
				}

				@Override
				public void onAdShowedFullScreenContent()
				{
					interstitialAd = null;
					bannerAd.setVisibility(View.INVISIBLE);
					Log.d("TAG", "The ad was shown.");
				}
			});
		}
		else
		{
			Log.d("TAG", "The interstitial ad wasn't ready yet.");
		}

		// The first action after launch raises the counter from -1 to 0, so an ad that has already
		// loaded is shown at once.
		if (adCounter >= 0 && interstitialAd != null) {
			interstitialAd.show(page1.this);
		}
	}
	/**
	 * stationCount comes from parsing a string resource, so a non-numeric value throws
	 * NumberFormatException here, during onCreate.
	 */
	private void loadStrings()
	{
		connectedMessage = getString(R.string.str1);
		networkErrorTitle = getString(R.string.str3);
		networkErrorMessage = getString(R.string.str4);
		exitButtonLabel = getString(R.string.str5);
		stationCount = Integer.parseInt(getString(R.string.str9));
		addressFileUrl = getString(R.string.str8);
		errorMessage = getString(R.string.str2);
		packageId = getApplicationContext().getPackageName();

	}
	/**
	 * Station entries stay null until LoadStationsTask fills them; until then playStation throws
	 * NullPointerException, which the click handlers catch.
	 */
	public void initViews() {
		// Initialize data holders
		stations = new Station[stationCount];
		stationButtons = new NotificationView[TOTAL_STATION_BUTTONS];

		// Find layouts
		page1Layout = findViewById(R.id.page_1);
		page2Layout = findViewById(R.id.page_2);
		page3Layout = findViewById(R.id.page_3);

		// Find navigation/main buttons
		previousButton = findViewById(R.id.avant);
		nextButton = findViewById(R.id.apres);
		pageNumberButton = findViewById(R.id.numero);
		titleText = findViewById(R.id.layout_text);
		metadataText = findViewById(R.id.metadata);
		playStopButton = findViewById(R.id.lancerarreter);

		// Set up station buttons and the play/stop button
		initStationButtons();

		// Blinking animation for the selected station button
		blinkAnimation = new AlphaAnimation(1, 0);
		blinkAnimation.setDuration(500);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		// Default to showing the first page
		page2Layout.setVisibility(View.GONE);
		page3Layout.setVisibility(View.GONE);

		// Initialize the touch layer used for swiping
		touchFrame = findViewById(R.id.FrameLayout1);

		// Setup animations
		initAnimations();
	}
	private void initAnimations() {
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim0);
		slideInReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.anim90);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anime180);
		slideOutReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.anim270);

		gestureDetector = new GestureDetector(this, new SwipeGestureListener());
		// The frame consumes every event it gets by returning true, after passing it to the swipe
		// detector.
		touchFrame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Index i maps to view id radio1+i, radio21+(i-20) or radio41+(i-40), and to logo d25+i,
	 * d45+(i-20) or d65+(i-40); for example, i = 45 uses radio41+5 and d65+5. Only page-3 buttons
	 * at or past stationCount are hidden.
	 */
	private void initStationButtons() {
		// Station logos use consecutive drawable ids
		for (int i = 0; i < TOTAL_STATION_BUTTONS; i++) {
			if (i < STATIONS_PER_PAGE) {
				// Page 1: First 20 stations
				stationButtons[i] = findViewById(R.id.radio1 + i);
				setImageResource(stationButtons[i].getNotificationImage(), R.drawable.d25 + i);
			} else if (i < STATIONS_PER_PAGE * 2) {
				// Page 2: Second 20 stations
				stationButtons[i] = findViewById(R.id.radio21 + i - STATIONS_PER_PAGE);
				setImageResource(stationButtons[i].getNotificationImage(), R.drawable.d45 + i - STATIONS_PER_PAGE);
			} else {
				// Page 3: Remaining buffer buttons
				stationButtons[i] = findViewById(R.id.radio41 + i - STATIONS_PER_PAGE * 2);
				if (i < stationCount) {
					setImageResource(stationButtons[i].getNotificationImage(), R.drawable.d65 + i - STATIONS_PER_PAGE * 2);
				} else {
					stationButtons[i].setVisibility(View.INVISIBLE);
				}
			}

			final int index = i; // Effective final for listener
			stationButtons[i].getNotificationButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (radioManager.isConnected()) {
						// Tapping the selected station again toggles it; tapping any other station
						// selects it and starts it.
						if (selectedIndex != -1 && index == selectedIndex) {
							togglePlayback();
						} else {
							selectedIndex = index;
							showInterstitialIfReady();
							clearStationAnimations();
							selectedIndex = index;
							try {
								playStation(radioManager, stations, index);
								try {
									// With the consecutive ids, d25+index names the same logo the
									// loop chose on every page; index 20 gives d45, the page-2
									// base. If decoding runs out of memory, the notification falls
									// back to no image.
									radioManager.updateNotification(connectedMessage, stations[index].getName(), BitmapFactory.decodeResource(getResources(), R.drawable.d25 + index));
								} catch (OutOfMemoryError e) {
									radioManager.updateNotification(connectedMessage, stations[index].getName(), null);
								}
								// resetStationViews clears all buttons and the metadata, so the
								// new title is set after it and the clicked button is marked d8
								// further down.
								resetStationViews();
								titleText.setText(stations[index].getName());
							} catch (NullPointerException e) {
								// On this path a null manager is rebuilt, registered and connected
								// before play is tried again. A missing station entry starts a
								// reload task that plays this index when it finishes. Each pass
								// counts toward the three-error limit.
								if (nb_err < 3) {
									if (radioManager == null) {
										radioManager = RadioManager.with(page1.this);
										radioManager.registerListener(page1.this);
										radioManager.setVerbose(false);
										radioManager.connect();
										playStation(radioManager, stations, index);
									}
									if (stations[index] == null) {
										new LoadStationsTask(radioManager, stations, index).execute();
									}
									nb_err++;
								} else {
									final AlertDialog.Builder dialog_erreur = new AlertDialog.Builder(new ContextThemeWrapper(page1.this, android.R.style.Theme_Black));
									dialog_erreur.setTitle("Error");
									dialog_erreur.setMessage("An error occured, the application has to be restarted");
									dialog_erreur.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoge, int id) {
											Intent intent = new Intent(page1.this, page1.class);
											page1.this.startActivity(intent);
										}
									});
									dialog_erreur.create().show();
								}
							}
							stationButtons[index].getNotificationButton().setBackgroundResource(R.drawable.d8);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setImageResource(playStopButton, R.drawable.d3);
								}
							});
						}
					}
				}
			});
		}
		playStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePlayback();
			}
		});
	}

	/**
	 * Falls back to the sampled decodeResource when the direct set throws or runs out of memory,
	 * and leaves the old image if that also fails.
	 */
	private void setImageResource(ImageView view, int resId) {
		try {
			view.setImageResource(resId);
		} catch (Exception | OutOfMemoryError e) {
			try {
				view.setImageBitmap(decodeResource(getResources(), resId));
			} catch (Exception | OutOfMemoryError ex) {
				// Leave image as is
			}
		}
	}

	public void onForwardClick(View view) {
		showNextPage();
	}
	/**
	 * Moves forward from page 1 or 2 and does nothing on page 3. The next arrow is hidden on page
	 * 3 and the previous arrow on page 1, and d16, d14 and d15 are shown as the page number for
	 * pages 1 to 3.
	 */
	private void showNextPage() {
		if (page1Layout.isShown()) {
			page1Layout.startAnimation(slideOutAnimation);
			page1Layout.setVisibility(View.GONE);
			page2Layout.startAnimation(slideInAnimation);
			page2Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.VISIBLE);
			setImageResource(pageNumberButton, R.drawable.d14);
		} else if (page2Layout.isShown()) {
			page2Layout.startAnimation(slideOutAnimation);
			page2Layout.setVisibility(View.GONE);
			page3Layout.startAnimation(slideInAnimation);
			page3Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			previousButton.setVisibility(View.VISIBLE);
			setImageResource(pageNumberButton, R.drawable.d15);
		}
	}

	/**
	 * Counts this quit for the share prompt and disconnects before System.exit ends the whole
	 * process.
	 */
	public void onQuitClick(View view) {
		incrementLaunchCount(); // Track usage
		radioManager.disconnect();
		System.exit(0);
	}

	/**
	 * Same steps as showNextPage, except that page 3 wraps to page 1, so repeated taps cycle 1, 2,
	 * 3, 1.
	 */
	public void onPageCycleClick(View view) {
		if (page1Layout.isShown()) {
			page1Layout.startAnimation(slideOutAnimation);
			page1Layout.setVisibility(View.GONE);
			page2Layout.startAnimation(slideInAnimation);
			page2Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.VISIBLE);
			setImageResource(pageNumberButton, R.drawable.d14);
		} else if (page2Layout.isShown()) {
			page2Layout.startAnimation(slideOutAnimation);
			page2Layout.setVisibility(View.GONE);
			page3Layout.startAnimation(slideInAnimation);
			page3Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			previousButton.setVisibility(View.VISIBLE);
			setImageResource(pageNumberButton, R.drawable.d15);
		} else {
			page3Layout.startAnimation(slideOutAnimation);
			page3Layout.setVisibility(View.GONE);
			page1Layout.startAnimation(slideInAnimation);
			page1Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.INVISIBLE);
			setImageResource(pageNumberButton, R.drawable.d16);
		}
	}

	public void onBackClick(View view) {
		showPreviousPage();
	}

	/**
	 * False both when there is no active network and when one exists but is not connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}
	/**
	 * Mirrors showNextPage with the reverse animations; it does nothing on page 1.
	 */
	private void showPreviousPage() {
		if (page3Layout.isShown()) {
			page3Layout.startAnimation(slideOutReverseAnimation);
			page3Layout.setVisibility(View.GONE);
			page2Layout.startAnimation(slideInReverseAnimation);
			page2Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.VISIBLE);
			setImageResource(pageNumberButton, R.drawable.d14);
		} else if (page2Layout.isShown()) {
			page2Layout.startAnimation(slideOutReverseAnimation);
			page2Layout.setVisibility(View.GONE);
			page1Layout.startAnimation(slideInReverseAnimation);
			page1Layout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			previousButton.setVisibility(View.INVISIBLE);
			setImageResource(pageNumberButton, R.drawable.d16);
		}
	}
	/**
	 * Every touch first goes through normal view dispatch, so buttons keep working, and the
	 * detector also sees it, so a fling anywhere can change the page; the value returned is the
	 * detector's, not the view's.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}
	/**
	 * The key joins a fixed prefix with the package-name part after the first ".r", which is
	 * morocco for this package; a name without ".r" makes the index throw. apply updates the
	 * in-memory preferences at once, so the re-read returns the new count. The share sheet opens
	 * at count 3 and at every multiple of 25.
	 */
	public void incrementLaunchCount()
	{
		int launchCount;

		launchCount = getPreferences(MODE_PRIVATE).getInt("var101" + getPackageName().split("\\.r")[1],0);
		getPreferences(MODE_PRIVATE).edit().putInt("var101" + getPackageName().split("\\.r")[1],launchCount + 1).apply();
		launchCount = getPreferences(MODE_PRIVATE).getInt("var101" + getPackageName().split("\\.r")[1],0);
		if(launchCount == 3 || launchCount%25 == 0) {
			shareApp();
		}
	}
	/**
	 * A fling turns the page only when the vertical drift is under 100 px, the horizontal speed is
	 * at least 100 px/s and the horizontal travel is at least 20 px. Travel to the left goes
	 * forward: a start x of 300 and an end x of 200 give -100, which shows the next page.
	 */
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int MAX_OFF_PATH = 100;
		private static final int MIN_SWIPE_DISTANCE = 20;
		private static final int MIN_SWIPE_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
			float horizontalDistance;
			if (Math.abs(startEvent.getY() - endEvent.getY()) < MAX_OFF_PATH
					&& Math.abs(velocityX) >= MIN_SWIPE_VELOCITY
					&& Math.abs(horizontalDistance = endEvent.getX() - startEvent.getX()) >= MIN_SWIPE_DISTANCE) {
				if (horizontalDistance < 0) {
					showNextPage();
				} else {
					showPreviousPage();
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Pausing leaves the views unchanged.
	 */
	@Override
	public void onPlaybackPaused() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onPlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableStationButtons();
			}
		});
	}

	/**
	 * Only the StreamTitle key is shown; every other metadata key is ignored.
	 */
	@Override
	public void onMetadata(String key, String value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("StreamTitle".equals(key)) {
					metadataText.setText(value);
				}
			}
		});
	}

	/**
	 * Marks the selected button with d7, enables the buttons again and shows a toast: the network
	 * error title and message when offline, otherwise errorMessage.
	 */
	@Override
	public void onBuffering() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (selectedIndex != -1) {
					stationButtons[selectedIndex].getNotificationButton().setBackgroundResource(R.drawable.d7);
				}
				enableStationButtons();
				if (!isNetworkAvailable()) {
					Toast.makeText(getBaseContext(), networkErrorTitle + " " + networkErrorMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Changes views directly, without runOnUiThread. With no station selected, selectedIndex is
	 * -1, and indexing the array with it throws ArrayIndexOutOfBoundsException, a subclass of
	 * IndexOutOfBoundsException, which the catches absorb.
	 */
	@Override
	public void onPlaybackStateChanged() {
		if (radioManager.isPlaying()) {
			setImageResource(playStopButton, R.drawable.d4);
			try {
				stationButtons[selectedIndex].getNotificationButton().startAnimation(blinkAnimation);
			} catch (IndexOutOfBoundsException ioobe) {
				// No station selected
			}
		} else {
			clearStationAnimations();
			setImageResource(playStopButton, R.drawable.d3);
			try {
				stationButtons[selectedIndex].getNotificationButton().setBackgroundResource(R.drawable.d8);
			} catch (IndexOutOfBoundsException ioobe) {
				// No station selected
			}
		}
	}

	@Override
	public void onConnected() {
	}
	/**
	 * Throws NullPointerException when stations[index] is still null or the manager is null;
	 * callers catch it to drive their retry logic.
	 */
	public void playStation(RadioManager radioManager, Station[] stations, int index)
	{
		radioManager.play(stations[index].getUrl());
	}

	// Open the developer's page on Google Play
	public void onDeveloperClick(View view) {
		// developerId comes from the settings file and is null until the initial load reads it.
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	/**
	 * Uses the market scheme; if no installed app handles it, startActivity throws
	 * ActivityNotFoundException.
	 */
	public void onRateClick(View view) {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	// Asynchronously load station details and settings
	private class LoadStationsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * A null manager marks the initial load: only then are the base address and settings
		 * fetched, and onPostExecute plays nothing. With a manager, the task refetches only the
		 * list and then plays index num. stationArray is only handed on to retry tasks, while the
		 * list itself is written into the activity's stations field.
		 */
		RadioManager gestionradio;
		Station[] stationArray;
		int num;
		BufferedReader lineReader;
		InputStreamReader streamReader;
		private ProgressDialog progressDialog;

		LoadStationsTask(RadioManager radioManager, Station[] stationArray, int index) {
			this.gestionradio = radioManager;
			this.stationArray = stationArray;
			this.num = index;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Fetch the base address only on the initial load
				if (gestionradio == null) {
					URL addressUrl = new URL(addressFileUrl);
					streamReader = new InputStreamReader(addressUrl.openStream());
					lineReader = new BufferedReader(streamReader);
					baseUrl = lineReader.readLine();
					lineReader.close();
				}
			} catch (Exception e) {
				// When the address file cannot be read, a fixed fallback base is used.
				baseUrl = "http://config-host.example/sites/list_3_4/";
			}
			// Fetch the station list
			try {
				// The list file name is the package-name part after ".r" plus .txt, so morocco.txt
				// here. Each of the first stationCount lines is split on " : " and its first two
				// parts go to Station. A short file or a line without the separator ends the loop
				// and leaves later entries null.
				URL namesUrl = new URL(baseUrl + getPackageName().split("\\.r")[1] + ".txt");
				streamReader = new InputStreamReader(namesUrl.openStream());
				lineReader = new BufferedReader(streamReader);
				for (int i = 0; i < stationCount; i++) {
					String[] parts = lineReader.readLine().split(" : ");
					stations[i] = new Station(parts[0], parts[1]);
				}
				lineReader.close();
			} catch (Exception e) {
			}
			// Fetch developer id and ad settings only on the initial load
			try {
				if (gestionradio == null) {
					// Lines are read in a fixed order: ad base count, developer id, minimum gap,
					// step divisor, rate prompt hours and buttons before ad. A missing or
					// non-numeric line stops the reading and leaves the remaining fields at their
					// earlier values.
					URL metaUrl = new URL(baseUrl + "freq_devname2.txt");
					streamReader = new InputStreamReader(metaUrl.openStream());
					lineReader = new BufferedReader(streamReader);

					adBaseCount = Integer.parseInt(lineReader.readLine());
					developerId = lineReader.readLine();
					minAdGap = Integer.parseInt(lineReader.readLine());
					adStepDivisor = Integer.parseInt(lineReader.readLine());
					ratePromptHours = Integer.parseInt(lineReader.readLine());
					buttonsBeforeAd = Integer.parseInt(lineReader.readLine());

					lineReader.close();
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(page1.this, R.style.theme_al);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void param) {
			// Set even when every fetch failed, so later reloads come only from the retry paths on
			// a tap.
			stationsLoaded = true;

			// Number of clicks to wait after an interstitial, from the stored counter
			long launchCount = getSharedPreferences("var120" + getPackageName().split("\\.r")[1], MODE_PRIVATE)
					.getLong("var121" + getPackageName().split("\\.r")[1], 0);

			try {
				// Computes adBaseCount minus launchCount/adStepDivisor in long arithmetic, never
				// below minAdGap. With base 10, divisor 5, count 23 and gap 2 this gives max(2, 10
				// - 4) = 6. A zero divisor, as when the settings never loaded, throws, and the
				// delay becomes 4.
				adStartDelay = (int) Math.max(minAdGap, adBaseCount - launchCount / adStepDivisor);
			} catch (ArithmeticException e) {
				adStartDelay = 4;
			}

			// Only reload tasks carry a manager, so only they update the notification and title
			// and start play; a NullPointerException here counts on the same nb_err as the click
			// handlers.
			if (gestionradio != null) {
				try {
					radioManager.updateNotification(connectedMessage, stations[num].getName(), BitmapFactory.decodeResource(getResources(), R.drawable.d25 + num));
					titleText.setText(stations[num].getName());
					playStation(gestionradio, stations, num);
				} catch (NullPointerException e) {
					nb_err++;
					if (nb_err < 3) {
						new LoadStationsTask(gestionradio, stationArray, num).execute();
					} else {
						final AlertDialog.Builder dialogError = new AlertDialog.Builder(new ContextThemeWrapper(page1.this, android.R.style.Theme_Black));
						dialogError.setTitle("Error");
						dialogError.setMessage("An error occured, the application has to be restarted");
						dialogError.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(page1.this, page1.class);
								startActivity(intent);
							}
						});
						dialogError.create().show();
					}
				}
			}
			// Goes through dismissWithCheck so that a finishing or destroyed activity is not
			// touched.
			dismissWithCheck(progressDialog);
			super.onPostExecute(param);
		}
	}

	/**
	 * Sends a text with the store link plus the d9 drawable as an android.resource stream URI,
	 * through a chooser.
	 */
	private void shareApp() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String appUrl = "https://play.google.com/store/apps/details?id=" + packageId;
		String shareBody="Best morocco stations here: \n" + appUrl;


		shareIntent.putExtra(Intent.EXTRA_SUBJECT, connectedMessage);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		Uri imageUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/d9");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	/**
	 * Clears the selection visuals but keeps selectedIndex, so the play/stop button can start the
	 * same station again.
	 */
	@Override
	public void onTrackEnd() {
		resetStationViews();
	}

	/**
	 * Unwraps the dialog's context one level to find its activity, and dismisses only while that
	 * activity is not finishing. From API 17 it also requires the activity not to be destroyed,
	 * since isDestroyed exists only from that level. Dialogs with any other context are dismissed
	 * directly.
	 */
	public void dismissWithCheck(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			Context dialogContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
			if (dialogContext instanceof Activity) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					Activity activity = (Activity) dialogContext;
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						dismissWithTryCatch(dialog);
					}
				} else
				{
					if (!((Activity) dialogContext).isFinishing())
					{
						dismissWithTryCatch(dialog);
					}
				}
			}
			else
			{
				dismissWithTryCatch(dialog);
			}
		}
	}
	public void dismissWithTryCatch(Dialog dialog) {
		try
		{
			dialog.dismiss();
		}
		catch (final Exception ignored)
		{
		}
	}

	@Override
	public void onIdle() {
	}


}
