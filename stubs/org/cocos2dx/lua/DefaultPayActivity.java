/*
 * Stand-in for the game's payment (billing) activity, which is not rebuilt here:
 * a plain Activity, so that CxxLoadingActivityJava has its base class.
 */
package org.cocos2dx.lua;

import android.app.Activity;

public class DefaultPayActivity extends Activity {
}
