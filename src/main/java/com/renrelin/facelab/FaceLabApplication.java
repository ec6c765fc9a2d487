/*
 * Starts the RoboGuice injector for the whole app and registers FaceLabModule as its only extra
 * source of bindings.
 */
package com.renrelin.facelab;

import java.util.List;

import roboguice.application.GuiceApplication;

import com.google.inject.Module;

/**
 * Main application to start dependency injection
 * 
 */
public class FaceLabApplication extends GuiceApplication {

	@Override
	protected void addApplicationModules(List<Module> modules) {
		modules.add(new FaceLabModule());
	}

}
