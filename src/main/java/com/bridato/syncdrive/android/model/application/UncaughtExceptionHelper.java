package com.bridato.syncdrive.android.model.application;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's crash reporting helper; the feedback upload is handed it.
 */
@Singleton
public class UncaughtExceptionHelper {
    @Inject
    public UncaughtExceptionHelper() {
    }
}
