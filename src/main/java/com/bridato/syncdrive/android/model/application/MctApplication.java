package com.bridato.syncdrive.android.model.application;

import android.app.Application;

import dagger.ObjectGraph;

/**
 * The app's Application: builds the Dagger graph that fills the screens' @Inject fields.
 */
public class MctApplication extends Application {
    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        objectGraph = ObjectGraph.create(new MctModule(this));
    }

    public void inject(Object target) {
        objectGraph.inject(target);
    }
}
