/*
 * Once the module loader reports success, requests the m360tx.base module and passes the result to
 * a ModuleResultHandler that reaches the service through this handler; a failure does nothing.
 */
package com.galsario.m360;

import com.galsario.m360.security.ModuleLoader;

class ModuleLoadedHandler implements ModuleLoader.ModuleLoadCallback
{
    final AppService service;

    ModuleLoadedHandler (AppService service) {
        this.service = service;
    }

    @Override
    public void onModuleLoaded(ModuleLoader loader, boolean success)
    {
        if (success)
        {
            loader.loadModule("m360tx.base", new ModuleResultHandler(this));
        }
    }
};
