/*
 * An activity that finishes right away in onCreate, showing nothing; the no-title request keeps a
 * title bar from appearing during its brief life.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class viewEmpty extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		finish();
	}
}
