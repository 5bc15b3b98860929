package com.symeza.symeza.cn_ls_10136.main.taxi.realtime;

import android.app.Activity;

/**
 * The driver's screen for a new dispatched task.
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {
}
