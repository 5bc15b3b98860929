package com.symeza.symeza.cn_ls_10136.main.realtime.rider;

import android.app.Activity;

/**
 * The rider rates the driver after a finished task.
 */
public class RealTimeRiderRateForDriverActivity extends Activity {
}
