/*
 * Builds File objects from paths through an injected singleton. create only wraps the path and
 * does not touch the file system.
 */
package com.minonia.storage.factory;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileFactory {
    @Inject
    public FileFactory() {
    }

    public File create(String path) {
        return new File(path);
    }
}
