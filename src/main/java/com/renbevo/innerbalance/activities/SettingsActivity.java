/*
 * Shows settings as a list of titles and, on layouts that are not portrait-only, a pane for the
 * chosen item beside it. onCreate builds the starting panes, and each show handler passes one
 * settings fragment to replaceFragment. Each handler takes a View, the form a layout onClick
 * attribute needs. On phones the chosen fragment covers the title list and Back brings the list
 * back; otherwise only the items pane changes. fragmentManager is set in onCreate, so
 * replaceFragment only works after onCreate has run.
 */
package com.renbevo.innerbalance.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.fragments.LoginAndSyncFragment;
import com.renbevo.innerbalance.fragments.SettingTitleFragment;
import com.renbevo.innerbalance.fragments.SettingsMoodSelectionFragment;
import com.renbevo.innerbalance.fragments.SettingsRemaindersFragment;
import com.renbevo.innerbalance.fragments.SettingsResetFragment;
import com.renbevo.innerbalance.fragments.SettingsSessionDisplayFragment;
import com.renbevo.innerbalance.fragments.SettingsSessionFragment;
import com.renbevo.innerbalance.fragments.SettingsSharingFragment;
import com.renbevo.innerbalance.fragments.SettingsSupportFragment;
import com.renbevo.innerbalance.fragments.SettingsTutorialsFragment;
import com.renbevo.innerbalance.fragments.SettingsVersionFragment;

public class SettingsActivity extends BaseActivity {
	FragmentManager fragmentManager;
	public static SettingsActivity settingsActivity;

	public static SettingsActivity getInstance() {
		if (settingsActivity == null)
			settingsActivity = new SettingsActivity();
		return settingsActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Kept in a field because replaceFragment starts its own transactions with it.
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// The title list is added first on a fresh start, so both layouts start from it; saved
		// state restores the panes by itself.
		if (savedInstanceState == null)
			fragmentTransaction.add(R.id.vgSettingsTitle,
					SettingTitleFragment.getInstance());
		// Committed even when nothing was added, which happens when saved state is being restored.
		fragmentTransaction.commit();
		// Layouts that are not portrait-only show the items pane next to the titles
		if(!getResources().getBoolean(R.bool.portrait_only)) {
			// A second transaction is needed because the first one has already been committed.
			fragmentTransaction = fragmentManager.beginTransaction();
			if (savedInstanceState == null)
				fragmentTransaction.add(R.id.vgSettingItems,
						SettingsSessionFragment.getInstance());
			// Runs on restores too, because setContentView inflates the layout again and its
			// visibility starts from the layout file.
			findViewById(R.id.vgSettingItems).setVisibility(View.VISIBLE);
			fragmentTransaction.commit();
		}
	}

	public void replaceFragment(Fragment fragment) {

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The choice follows BaseActivity.isPhone, not the portrait_only resource that onCreate
		// checks.
		if(BaseActivity.isPhone) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_in, R.anim.fade_out,
					R.anim.slide_out);
			fragmentTransaction.replace(R.id.vgSettingsTitle, fragment);
			// The back-stack entry lets Back remove the chosen fragment and show the title list
			// again.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}else {
			// When this same fragment object is already in the items pane, nothing is committed,
			// so tapping the current item again adds no extra back-stack entry.
			if(getSupportFragmentManager().findFragmentById(R.id.vgSettingItems) != fragment) {
				fragmentTransaction.replace(R.id.vgSettingItems, fragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}

		}
	}

	public void showLoginFragment(View view) {
		replaceFragment(LoginAndSyncFragment.getInstance());
	}

	public void showSessionFragment(View view) {
		replaceFragment(SettingsSessionFragment.getInstance());
	}

	public void showSessionDisplayFragment(View view) {
		replaceFragment(SettingsSessionDisplayFragment.getInstance());
	}

	public void showMoodSelectionFragment(View view) {
		replaceFragment(SettingsMoodSelectionFragment.getInstance());
	}

	public void showRemaindersFragment(View view) {
		replaceFragment(SettingsRemaindersFragment.getInstance());
	}

	public void showSharingFragment(View view) {
		replaceFragment(SettingsSharingFragment.getInstance());
	}

	public void showResetFragment(View view) {
		replaceFragment(SettingsResetFragment.getInstance());
	}

	public void showVersionFragment(View view) {
		replaceFragment(SettingsVersionFragment.getInstance());
	}

	public void showTutorialsFragment(View view) {
		replaceFragment(SettingsTutorialsFragment.getInstance());
	}
	public void showSupportFragment(View view) {
		replaceFragment(SettingsSupportFragment.getInstance());
	}
}
