/*
 * Extends SplashActivity to fill its collaborators and view fields, and moves several UI methods
 * onto the main thread. In onCreate a per-instance OnViewChangedNotifier is made current while
 * init_ assigns the GPS helper, remote config and API action and registers this activity as a
 * listener. The base onCreate then runs. Each setContentView call fires onViewChanged, which binds
 * the layout's views and then sets up the action bar and app-state listener. The static intent
 * methods build a starter that can launch the activity from a context or from either kind of
 * fragment.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils_;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplashActivity_ extends SplashActivity implements HasViews, OnViewChangedListener {

	/**
	 * Belongs to this instance. It only collects listeners registered while it is the current
	 * notifier, which is the window inside onCreate.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Made current before init_ so that the registration in init_ lands on this activity's
		// notifier. The previous notifier is put back afterwards so that other components keep
		// their own.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Runs before the base onCreate, so the assigned fields are already set when the base
		// class uses them or calls setContentView.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View >T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	/**
	 * Registers this activity with the current notifier, takes the shared GPS helper and remote
	 * config instances, and creates a new API action bound to this context.
	 */
	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		mGpsUtils = CheckGPSUtils_.getInstance_(this);
		mRemoteConfig = RemoteConfig_.getInstance_(this);
		apiAction = new ServerApiAction_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView variant notifies only after the content is attached, so that
		// onViewChanged can find the views; without the notification the view fields would stay
		// null.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Looks up each view by id in the new content; an id missing from the layout leaves its
		// field null. The action bar and app-state setup run only after all four fields are
		// assigned.
		progressLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.progress_layout));
		shakeProgressWheel = ((ProgressWheelWithAlarm) hasViews.internalFindViewById(R.id.shake_progress_build));
		profileNameTextView = ((TextView) hasViews.internalFindViewById(R.id.profile_name_textview));
		versionLabel = ((TextView) hasViews.internalFindViewById(R.id.version_label));
		tuneSupportActionBar();
		addAppStateListener();
	}

	@Override
	protected void showErrorDialog(final String e) {
		// Schedules the base method on the main thread with no delay, so background callers can
		// safely show dialogs and change views. The methods below, including loadSettings, use the
		// same wrapping.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.showErrorDialog(e);
			}
		}, 0L);
	}

	@Override
	protected void showErrorDialog(final String header, final String message) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.showErrorDialog(header, message);
			}
		}, 0L);
	}

	@Override
	protected void revertProgress() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.revertProgress();
			}
		}, 0L);
	}

	@Override
	protected void hideProgrestBar() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.hideProgrestBar();
			}
		}, 0L);
	}

	@Override
	public void showProgressDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.showProgressDialog();
			}
		}, 0L);
	}

	@Override
	public void hideProgressDialog() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.hideProgressDialog();
			}
		}, 0L);
	}

	@Override
	void loadSettings() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				SplashActivity_.super.loadSettings();
			}
		}, 0L);
	}

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(android.app.Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

		private androidx.fragment.app.Fragment fragmentSupport;
		private android.app.Fragment fragment;

		public IntentBuilder_(Context context) {
			super(context, SplashActivity_.class);
		}

		public IntentBuilder_(android.app.Fragment fragment) {
			// The builder's context is the fragment's host activity, while the fragment itself is
			// kept so that results can be routed back to it.
			super(fragment.getActivity(), SplashActivity_.class);
			this.fragment = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), SplashActivity_.class);
			fragmentSupport = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Chooses the starter in this order: support fragment, platform fragment, activity
			// context. The result goes back to whichever of these started it. The support fragment
			// branch does not pass lastOptions.
			if (fragmentSupport!= null) {
				fragmentSupport.startActivityForResult(intent, requestCode);
  			} else {
				if (fragment!= null) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
  				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
					} else {
						// A context that is not an activity cannot receive a result, so the
						// activity is started plainly and requestCode is dropped.
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
