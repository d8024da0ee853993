/*
 * Defines the game entered after loading: initGame shows an empty TextView and logs the start
 * under the ExampleGame tag, which the tests count.
 */
package com.albelio.loading.example;

import android.util.Log;
import android.widget.TextView;

import com.albelio.loading.CxxLoadingActivityJava;

/** The shortest game: its activity extends CxxLoadingActivityJava and starts when the library lets it. */
public class ExampleGameActivity extends CxxLoadingActivityJava {
	@Override
	public void initGame() {
		setContentView(new TextView(this));
		Log.i("ExampleGame", "initGame: the game starts");
	}
}
