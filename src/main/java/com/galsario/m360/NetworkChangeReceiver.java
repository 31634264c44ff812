package com.galsario.m360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galsario.utils.NetworkUtils;

import java.net.InetAddress;

class NetworkChangeReceiver extends BroadcastReceiver {
    final MainFragment activity;
    private String lastAddress;

    NetworkChangeReceiver(MainFragment $activity) {
        activity = $activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            activity.log.debug("Network connectivity changed, updating UI");

            activity.updateBanner();

            ConnectivityManager mgr = (ConnectivityManager)activity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the device list is cleared and the address forgotten, so the
            // next connection always restarts discovery.
            if (mgr.getActiveNetworkInfo() == null) {
                activity.deviceAdapter.clear();
                lastAddress = null;
            }
            else {
                InetAddress localAddr = NetworkUtils.getLocalAddress(activity.getActivity());
                String addr = localAddr == null ? null : localAddr.getHostAddress();
                // Restarts discovery when no address was recorded yet or the address changed. A
                // null address while one is recorded changes nothing.
                if (lastAddress == null || (!(addr == null) && !lastAddress.equals(addr))) {
                    lastAddress = addr;
                    if (activity.deviceAdapter.getCount() > 0) {
                        activity.deviceAdapter.clear();
                    }
                    activity.serviceDiscovery.stop();
                    activity.serviceDiscovery.start(localAddr);
                }
            }
        }
    }

    private void logBundle(Bundle bundle) {
        if (bundle == null) {
            activity.log.trace("bundle empty");
        }
        else {
            for (String key : bundle.keySet()) {
                activity.log.trace("bundle [{}]:{}", key, bundle.get(key));
            }
        }
    }
}
