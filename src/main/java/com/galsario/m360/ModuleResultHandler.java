/*
 * Receives the m360tx.base download result and sets the owning service's screenLocked flag,
 * through the ModuleLoadedHandler it was built with, only when that module succeeded; other names
 * and failures are ignored.
 */
package com.galsario.m360;

import com.galsario.m360.security.ModuleLoader;

class ModuleResultHandler implements ModuleLoader.ModuleDownloadListener
{
    final ModuleLoadedHandler       listener;

    ModuleResultHandler (ModuleLoadedHandler handler) {
        this.listener = handler;
    }

    @Override
    public void onModuleDownloaded(ModuleLoader moduleLoader, String name, boolean success)
    {
        if ("m360tx.base".equals(name) && success)
        {
            listener.service.screenLocked = true;
        }
    }
};
