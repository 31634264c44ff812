/*
 * Responds to connectivity broadcasts by refreshing the fragment's banner. When the local address
 * changes, it clears the device list and restarts service discovery on the new address.
 * lastAddress holds the address discovery last started on, so repeated broadcasts for the same
 * network do nothing more.
 */
package com.galsario.m360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galsario.utils.NetworkUtils;

import java.net.InetAddress;

class NetworkChangeReceiver extends BroadcastReceiver {
    final MainFragment fragment;
    /**
     * Null after a network loss, so the next connected broadcast restarts discovery.
     */
    private String lastAddress;

    NetworkChangeReceiver(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            fragment.log.debug("Network connectivity changed, updating UI");

            fragment.updateBanner();

            ConnectivityManager mgr = (ConnectivityManager)fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, discovered devices are dropped and the address is forgotten.
            if (mgr.getActiveNetworkInfo() == null) {
                fragment.deviceAdapter.clear();
                lastAddress = null;
            }
            else {
                InetAddress localAddr = NetworkUtils.getLocalAddress(fragment.getActivity());
                String addr = localAddr == null ? null : localAddr.getHostAddress();
                // Restarts when no address is remembered, or when a non-null current address
                // differs from it; a null current address is ignored while one is remembered.
                // Address A followed by B restarts, A twice does not.
                if (lastAddress == null || (!(addr == null) && !lastAddress.equals(addr))) {
                    lastAddress = addr;
                    if (fragment.deviceAdapter.getCount() > 0) {
                        fragment.deviceAdapter.clear();
                    }
                    fragment.serviceDiscovery.stop();
                    fragment.serviceDiscovery.start(localAddr);
                }
            }
        }
    }

    /**
     * Traces each key and value of an intent extras bundle.
     */
    private void logBundle(Bundle bundle) {
        if (bundle == null) {
            fragment.log.trace("bundle empty");
        }
        else {
            for (String key : bundle.keySet()) {
                fragment.log.trace("bundle [{}]:{}", key, bundle.get(key));
            }
        }
    }
}
