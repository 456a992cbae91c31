package com.bridato.syncdrive.android.model.application;

import android.app.Application;

/**
 * The app's Application.
 */
public class MctApplication extends Application {
}
