/*
 * Base activity that builds a FrameLayout holding one WebView in onCreate, so subclasses must call
 * super.onCreate before using root or web. The WebView runs with JavaScript and DOM storage on,
 * file and content access off, and mixed content refused. Lifecycle callbacks pause, resume,
 * detach and destroy it. setLightAppearance switches backgrounds and system bar icons between
 * light and dark.
 */
package com.lannefen.lekaremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

abstract class WebActivity extends Activity {
	FrameLayout root;
	WebView web;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		root = new FrameLayout(this);
		root.setBackgroundColor(0xFF101319);
		// On API 35 and up, root is padded by the system bar, cutout and keyboard insets and
		// consumes them, so the WebView is not padded a second time.
		if (Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener((view, insets) -> {
			var bars = insets.getInsets(WindowInsets.Type.systemBars()
				| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsets.CONSUMED;
		});
		web = new WebView(this);
		web.setBackgroundColor(0xFF101319);
		// Keeps the WebView's state out of the saved instance state.
		web.setSaveEnabled(false);
		web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		@SuppressLint("SetJavaScriptEnabled") var settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		root.addView(web);
		setContentView(root);
	}

	final void setLightAppearance(boolean light) {
		var color = light ? 0xFFF8FAFF : 0xFF101319;
		root.setBackgroundColor(color);
		web.setBackgroundColor(color);
		// The bar colours are set only below API 35; above that the root background shows behind
		// the bars.
		if (Build.VERSION.SDK_INT < 35) {
			getWindow().setStatusBarColor(color);
			getWindow().setNavigationBarColor(color);
		}
		if (Build.VERSION.SDK_INT >= 30) {
			var controller = getWindow().getInsetsController();
			// The mask covers both flags, so passing 0 for dark clears them rather than leaving
			// them unchanged.
			if (controller != null) controller.setSystemBarsAppearance(
				light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
				WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
			return;
		}
		@SuppressWarnings("deprecation")
		var view = getWindow().getDecorView();
		@SuppressWarnings("deprecation")
		var next = light ? view.getSystemUiVisibility()
			| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
			: view.getSystemUiVisibility()
				& ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				& ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		view.setSystemUiVisibility(next);
	}

	@Override protected void onResume() {
		super.onResume();
		web.onResume();
	}

	@Override protected void onPause() {
		// The WebView pauses before the activity does and resumes after it.
		web.onPause();
		super.onPause();
	}

	@Override protected void onDestroy() {
		// Detached from the layout before destroy, as WebView requires.
		root.removeView(web);
		web.destroy();
		super.onDestroy();
	}
}
