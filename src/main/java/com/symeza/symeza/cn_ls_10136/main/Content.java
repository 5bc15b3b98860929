/*
 * CONTENT_STATUS follows the lifecycle: in progress until the first resume, front while resumed,
 * background after each pause.
 */
package com.symeza.symeza.cn_ls_10136.main;

import android.app.Activity;

import com.symeza.symeza.cn_ls_10136.websocket.CoreService;

/**
 * The main screen. CONTENT_STATUS tells CoreService whether it is in front.
 */
public class Content extends Activity {

	/**
	 * Static, so it outlives the activity and every instance shares one value.
	 */
	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void onResume() {
		super.onResume();
		CONTENT_STATUS = CoreService.STATUS_FRONT;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
	}
}
