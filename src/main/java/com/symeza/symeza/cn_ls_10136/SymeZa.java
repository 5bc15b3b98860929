/*
 * Startup order matters here: the URL list and the current URL go into SymeZaUtil before the
 * service is asked for, then Content opens and the launcher closes itself.
 */
package com.symeza.symeza.cn_ls_10136;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_ls_10136.main.Content;
import com.symeza.symeza.cn_ls_10136.websocket.CoreService;

/**
 * The launcher: loads the push server's URLs, starts CoreService and opens the main screen.
 */
public class SymeZa extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SymeZaUtil.socketUrls = getResources().getStringArray(R.array.socket_urls);
		// An empty socket_urls array would throw here.
		SymeZaUtil.socketUrl = SymeZaUtil.socketUrls[0];
		startService(new Intent(this, CoreService.class));
		startActivity(new Intent(this, Content.class));
		finish();
	}
}
