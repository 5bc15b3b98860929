package com.symeza.symeza.cn_ls_10136.main.realtime.rider;

import android.app.Activity;

/**
 * The rider's map while waiting for the driver.
 */
public class RealTimeRiderWaittingDriverMapActivity extends Activity {
}
