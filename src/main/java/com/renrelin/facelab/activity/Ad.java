/*
 * The free version's own ad screen: it tells the user this is the free version, and its Maybe
 * later button closes it, so Blend's onResume goes on to blend.
 */
package com.renrelin.facelab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renrelin.facelab.R;

import roboguice.activity.GuiceActivity;
import roboguice.inject.InjectView;

public class Ad extends GuiceActivity {

	@InjectView(R.id.MaybeLaterButton) private Button maybeLaterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad);

		maybeLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
