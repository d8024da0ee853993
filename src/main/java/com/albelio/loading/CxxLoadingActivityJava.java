/*
 * Base activity that hands loading to a CxxLoadingHelper on the first onCreate in the process and
 * forwards every onDestroy to it. Subclasses supply initGame, which the helper calls once it
 * decides to enter the game.
 */
package com.albelio.loading;

import android.os.Bundle;

import org.cocos2dx.lua.DefaultPayActivity;

/**首次调用OnCreate()即加载CxxLoadingHelper,有效加载后, initGame()将会在某个时机被调用 */
public abstract class CxxLoadingActivityJava extends DefaultPayActivity implements CxxLoadingHelper.EnterGameListener {
	private CxxLoadingHelper cxxLoadingHelper = new CxxLoadingHelper();
	private static	boolean isFirst = true;//进程内只在第一次 onCreate 时加载
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isFirst){
			cxxLoadingHelper.onCreate(this);
			isFirst=false;
		}		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cxxLoadingHelper.onDestroy();
	}
}
