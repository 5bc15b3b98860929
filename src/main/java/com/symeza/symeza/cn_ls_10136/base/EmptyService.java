/*
 * onBind returns null, so no client can bind to this service.
 */
package com.symeza.symeza.cn_ls_10136.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Tap target of notifications whose screen is already in front: it does nothing.
 */
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
