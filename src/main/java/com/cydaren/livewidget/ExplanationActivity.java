package com.cydaren.livewidget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Explains how to add the widget to the home screen; MainActivity opens it while no widget is
 * placed.
 */
public class ExplanationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explanation);
		findViewById(R.id.explanationOkBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
