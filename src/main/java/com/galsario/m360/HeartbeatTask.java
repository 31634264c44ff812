/*
 * Sends one heartbeat through the video callback each time it runs. It cancels the callback's
 * scheduled heartbeat task when sending returns false or throws, so later runs stop.
 */
package com.galsario.m360;

class HeartbeatTask implements Runnable
{
    final AppService.VideoCallback callback;

    HeartbeatTask(AppService.VideoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try
        {
            if (!callback.sendHeartbeat())
            {
                callback.heartbeatTask.cancel(false);
            }
        }
        catch (Exception e)
        {
            callback.service.logger.warn("Failed to handle heartbeat\n", e);
            // cancel scheduled task
            callback.heartbeatTask.cancel(false);
        }
    }
};
