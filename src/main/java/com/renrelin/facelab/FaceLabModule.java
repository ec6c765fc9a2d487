/*
 * Tells the RoboGuice injector which concrete class to build wherever one of the five service
 * interfaces is requested with @Inject, as Blend does for its database and blend services.
 * FaceLabApplication adds this module at startup, so these bindings exist before any activity is
 * injected.
 */
package com.renrelin.facelab;

import com.renrelin.facelab.service.BitmapService;
import com.renrelin.facelab.service.BitmapServiceImpl;
import com.renrelin.facelab.service.BlendService;
import com.renrelin.facelab.service.BlendServiceImpl;
import com.renrelin.facelab.service.FaceDatabaseService;
import com.renrelin.facelab.service.FaceDatabaseServiceImpl;
import com.renrelin.facelab.service.HistogramService;
import com.renrelin.facelab.service.HistogramServiceImpl;
import com.renrelin.facelab.service.MediaStoreService;
import com.renrelin.facelab.service.MediaStoreServiceImpl;

import roboguice.config.AbstractAndroidModule;

public class FaceLabModule extends AbstractAndroidModule {

	@Override
	protected void configure() {
		bind(FaceDatabaseService.class).to(FaceDatabaseServiceImpl.class);
		bind(MediaStoreService.class).to(MediaStoreServiceImpl.class);
		bind(BitmapService.class).to(BitmapServiceImpl.class);
		bind(BlendService.class).to(BlendServiceImpl.class);
		bind(HistogramService.class).to(HistogramServiceImpl.class);
	}

}
