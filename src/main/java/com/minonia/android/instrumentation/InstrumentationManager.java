package com.minonia.android.instrumentation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's instrumentation; the feedback upload is handed it.
 */
@Singleton
public class InstrumentationManager {
    @Inject
    public InstrumentationManager() {
    }
}
