package com.galsario.m360;

class HeartbeatTask implements Runnable
{
    final AppService.VideoCallback heartbeat;

    HeartbeatTask(AppService.VideoCallback callback)
    {
        this.heartbeat = callback;
    }

    @Override
    public void run()
    {
        try
        {
            // A false result stops further heartbeats, the same as an exception does below.
            if (!heartbeat.sendHeartbeat())
            {
                heartbeat.heartbeatTask.cancel(false);
            }
        }
        catch (Exception e)
        {
            heartbeat.service.logger.warn("Failed to handle heartbeat\n", e);
            // cancel scheduled task
            heartbeat.heartbeatTask.cancel(false);
        }
    }
};
