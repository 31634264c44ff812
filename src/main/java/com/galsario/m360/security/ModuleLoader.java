package com.galsario.m360.security;

import android.content.Context;

/**
 * Loads the paid modules. No module can be obtained in this build, so every load and every module
 * request is reported through its callback as not successful.
 */
public class ModuleLoader {

    public interface ModuleLoadCallback {
        void onModuleLoaded(ModuleLoader loader, boolean success);
    }

    public interface ModuleDownloadListener {
        void onModuleDownloaded(ModuleLoader loader, String name, boolean success);
    }

    public void load(Context ctx, ModuleLoadCallback callback) {
        callback.onModuleLoaded(this, false);
    }

    public void loadModule(String name, ModuleDownloadListener listener) {
        listener.onModuleDownloaded(this, name, false);
    }

    // Nothing is loaded, so there is nothing to unload or release.
    public void unload() {
    }

    public void release() {
    }
}
