/*
 * Shows a main screen that lists recently used receivers in a grid and receivers found by network
 * service discovery in a list, checks which receivers answer HTTP probes, and starts a
 * screen-capture session through a bound AppService. onCreate loads recent entries from
 * RecentStore, wires both adapters, binds the service and registers a connectivity receiver;
 * onCreateView builds the views, and onActivityCreated queues the first refresh. UiHandler is the
 * hub: refresh rounds probe every recent entry, and a batch of target URIs is probed so that the
 * first HTTP 200 reply leads to a screen-capture request. onActivityResult then starts the session
 * and records the receiver in the store. The recentServers entries are shared with the grid
 * adapter and are updated in place by discovery and probe callbacks, while pendingServer carries
 * the chosen receiver from the probe reply through the capture result.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galsario.m360.bonjour.DiscoveryService;
import com.galsario.m360.bonjour.NsdDiscovery;
import com.galsario.m360.dialog.PasswordDialog;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.recent.RecentStore;
import com.galsario.m360.recent.dao.RecentDeviceEntry;
import com.galsario.m360.security.ModuleLoader;
import com.galsario.m360.tx.promethean.R;
import com.galsario.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFragment extends Fragment {
    final Logger log = LoggerFactory.getLogger("ST-M360");
    private static final boolean TRACE_ENABLED = false;
    private static final boolean DEBUG_ENABLED = false;
    /**
     * Request code passed with the capture intent and matched again in onActivityResult.
     */
    static final int REQUEST_SCREEN_CAPTURE = 100;
    /**
     * What codes handled by UiHandler.handleMessage; MSG_SERVER_STATE and MSG_DIALOG_CODE are
     * package-visible, while the rest are private.
     */
    static final int MSG_SERVER_STATE = 1;
    private static final int MSG_PASSWORD = 2;
    static final int MSG_DIALOG_CODE = 3;
    private static final int MSG_LICENSE = 4;
    private static final int MSG_CONNECT_TIMEOUT = 5;
    private static final int MSG_REFRESH = 6;
    /**
     * Values carried in arg1 of MSG_PASSWORD, telling confirm from cancel.
     */
    private static final int ARG_PASSWORD_OK = 1;
    private static final int ARG_PASSWORD_CANCEL = 2;
    /**
     * Values carried in arg1 of MSG_LICENSE.
     */
    private static final int ARG_LICENSE_HIDE = 1;
    private static final int ARG_LICENSE_SHOW = 2;
    /**
     * Tags under which the dialogs are added, so they can be found again by tag and dismissed.
     */
    private static final String TAG_PROGRESS_DIALOG = "DIALOG_PROGRESS";
    private static final String TAG_CONNECT_FAILED_DIALOG = "DIALOG_CONNECT_FAILED";
    /**
     * Loaded from the store, capped at maxRecentCount. The same objects are added to
     * recentAdapter, so changing an entry here also changes what the grid draws once it is
     * redrawn.
     */
    private List<RecentDeviceEntry> recentServers;
    /**
     * Set once, at the end of the first probe round, so the list or empty view is first shown only
     * after recent receivers have had a chance to answer.
     */
    private boolean listShown;
    /**
     * Caps both the load from the store and the growth of recentServers in onActivityResult.
     */
    private int maxRecentCount = 4;
    private GridView recentGrid;
    private RecentAdapter recentAdapter;
    DeviceAdapter deviceAdapter;
    private ListView displayList;
    StickyLinearLayout stickyLayout;
    /**
     * Null until AppServiceLink connects, and cleared again on disconnect and in onDestroy.
     */
    AppService appService = null;
    private AppServiceLink serviceConnection = new AppServiceLink();
    DiscoveryService serviceDiscovery;
    MediaProjectionManager projectionManager;
    /**
     * The no-argument Handler constructor binds this handler to the Looper of the thread that
     * builds the fragment.
     */
    UiHandler uiHandler = new UiHandler();
    private StateListener stateListener;
    ScrollView emptyView;
    private LinearLayout licenseView;
    private ModuleLoader securityCheck;
    private RecentStore recentStore;
    private String preferredName;
    /**
     * Receiver picked by a connect probe or reported by the service as STARTED; onActivityResult
     * reads it after the capture permission returns.
     */
    RecentDeviceEntry pendingServer;
    /**
     * Each listener is built once, so the same instance can be unregistered or removed later.
     */
    private BroadcastReceiver connectivityReceiver = new NetworkChangeReceiver(this);
    private AdapterView.OnItemClickListener itemClickListener = new RecentItemClickListener(this);
    private AppService.StateListener serverListener = new ServiceStateForwarder(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        // The store stays open for the fragment's lifetime and is closed in onDestroy.
        recentStore = new RecentStore(getActivity());
        recentStore.open();
        recentServers = recentStore.getRecent(maxRecentCount);
        recentAdapter = new RecentAdapter(getActivity());
        recentAdapter.addAll(recentServers);
        // Orders the grid by use count, highest first.
        recentAdapter.sortByRecency();
        recentAdapter.registerDataSetObserver(new RecentListDataObserver(this));
        deviceAdapter = new DeviceAdapter(getActivity());
        deviceAdapter.registerDataSetObserver(new DeviceListDataObserver(this));
        serviceDiscovery = new NsdDiscovery(getActivity());
        // Discovery callbacks go straight into deviceAdapter. Discovery is not started here;
        // restartDiscovery starts it.
        serviceDiscovery.setListener(deviceAdapter);
        // MediaProjection exists from Lollipop on. On older systems projectionManager stays null,
        // and every capture step below is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionManager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        // Paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
        // AppServiceLink.onServiceConnected, so appService is still null right after this call.
        getActivity().bindService(new Intent(getActivity(), AppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");
        View rootView = inflater.inflate(R.layout.fragment_main_server, container, false);

        recentGrid = (GridView) rootView.findViewById(R.id.main_recent_grid);
        recentGrid.setAdapter(recentAdapter);
        // The grid and the list share one click listener.
        recentGrid.setOnItemClickListener(itemClickListener);
        stickyLayout = (StickyLinearLayout) rootView.findViewById(R.id.main_sticky_layout);
        stickyLayout.setHeader(rootView.findViewById(R.id.main_recent_layout));
        displayList = (ListView) rootView.findViewById(R.id.main_display_list);
        displayList.setAdapter(deviceAdapter);
        displayList.setOnItemClickListener(itemClickListener);
        displayList.setFooterDividersEnabled(false);
        displayList.setOnScrollListener(new RecentScrollListener(this));

        // The empty view is inflated at once but hidden until updateListVisibility picks between
        // it and the list.
        ViewStub emptyStub = (ViewStub) rootView.findViewById(R.id.main_empty_view);
        emptyStub.setLayoutResource(R.layout.fragment_main_empty);
        emptyView = (ScrollView) emptyStub.inflate();
        emptyView.setVisibility(View.GONE);
        emptyView.getViewTreeObserver().addOnScrollChangedListener(new ScrollInterceptListener(this));
        TextView emptyLinkView = (TextView) emptyView.findViewById(R.id.empty_link);
        // ORing in the underline flag keeps the paint flags the text view already has.
        emptyLinkView.setPaintFlags(emptyLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emptyLinkView.setOnClickListener(new HelpButtonListener(this));
        licenseView = (LinearLayout) rootView.findViewById(R.id.main_license);
        // Stays hidden until a MSG_LICENSE with ARG_LICENSE_SHOW arrives.
        licenseView.setVisibility(View.GONE);

        rootView.findViewById(R.id.main_assistant).setOnClickListener(new AssistantButtonListener(this));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.trace("");
        // Runs after onCreateView, so getView() returns the inflated root here.
        updateRecentVisibility();
        // Removing any queued refresh before sending keeps a single refresh pending; arg1 is 0, so
        // this message starts a probe round.
        uiHandler.removeMessages(MSG_REFRESH);
        uiHandler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
        // The listener is cleared before stopping, so discovery callbacks no longer reach
        // deviceAdapter during teardown.
        serviceDiscovery.setListener(null);
        serviceDiscovery.stop();
        if (appService != null) {
            // The listener is removed before the reference is dropped, so the service no longer
            // calls back into this fragment.
            appService.removeStateListener(serverListener);
            appService = null;
        }
        // The binding made in onCreate is released whether or not the service is connected now.
        getActivity().unbindService(serviceConnection);
        if (securityCheck != null) {
            securityCheck.release();
            securityCheck = null;
        }
        if (recentStore != null) {
            recentStore.close();
        }
        // Stops the periodic refresh cycle that UiHandler keeps rescheduling.
        uiHandler.removeMessages(MSG_REFRESH);
        // A pending connect timeout would show its dialog after teardown.
        uiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");
        // The banner is refreshed on each start because the network may have changed while the
        // fragment was stopped.
        updateBanner();
        AppPreferences prefs = new AppPreferences(getActivity());
        // Read again on each start and passed to every probe the handler sends.
        preferredName = prefs.getDeviceName();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.trace("requestCode:{} resultCode:{}", requestCode, resultCode);
        switch (requestCode) {
            case REQUEST_SCREEN_CAPTURE:
                // Only an approved capture goes on; a refusal leaves pendingServer and the store
                // untouched.
                if (Activity.RESULT_OK == resultCode) {
                    if (null != projectionManager) {
                        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
                        // A session needs both a projection and a bound service. If either is
                        // missing, the receiver is still recorded below.
                        if (null != projection && null != appService) {
                            appService.startSession(projection, pendingServer.getAddress(), pendingServer, pendingServer.getVideoPort(), pendingServer.getAudioPort());
                        }
                    }
                    // Entries without a device id are never recorded, because lookups in the store
                    // go by device id.
                    if (!TextUtils.isEmpty(pendingServer.getDeviceId())) {
                        RecentDeviceEntry deviceInfo = recentStore.findByDeviceId(pendingServer.getDeviceId());
                        // Adding with auto-notify off avoids a redraw before sorting. Per
                        // ArrayAdapter, the notifyDataSetChanged call below redraws once and turns
                        // auto-notify back on.
                        recentAdapter.setNotifyOnChange(false);
                        if (null != deviceInfo) {
                            // For a known receiver the use count goes up; for example, 3 becomes 4
                            // and the entry sorts ahead of entries still at 3.
                            deviceInfo.setUseCount(deviceInfo.getUseCount() + 1);
                            recentStore.update(deviceInfo);
                        } else {
                            // A new receiver starts at use count 1 and is stamped as seen now.
                            pendingServer.setUseCount(1);
                            pendingServer.setLastSeen(System.currentTimeMillis());
                            recentStore.insert(pendingServer);
                            // The in-memory list never grows past maxRecentCount, but the adapter
                            // takes the entry either way.
                            if (recentServers.size() < maxRecentCount) {
                                recentServers.add(pendingServer);
                            }
                            recentAdapter.add(pendingServer);
                            // The receiver has just answered a connect probe, so it is drawn as
                            // online straight away.
                            recentAdapter.markOnline(pendingServer.getAddress());
                        }
                        recentAdapter.sortByRecency();
                        recentAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void restartDiscovery() {
        log.trace("");
        // A restart also starts a new probe round of recent entries. Discovery is then stopped and
        // started on the current local address.
        uiHandler.removeMessages(MSG_REFRESH);
        uiHandler.sendEmptyMessage(MSG_REFRESH);
        serviceDiscovery.stop();
        serviceDiscovery.start(NetworkUtils.getLocalAddress(getActivity()));
    }

    final void updateBanner() {
        // Both strings stay empty when there is no local address, which hides the address row.
        String address = "";
        String banner = "";
        InetAddress inetAddress = NetworkUtils.getLocalAddress(getActivity());
        if (null != inetAddress) {
            banner = address = inetAddress.getHostAddress();
        }
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            String ssid = NetworkUtils.getSsid(getActivity());
            banner += String.format(" (%s)", ssid.replace("\"", "").trim());
        }
        ((TextView) getView().findViewById(R.id.main_banner)).setText(banner);
        View addressView = getView().findViewById(R.id.main_address);
        addressView.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
    }

    final void updateRecentVisibility() {
        int vis = View.GONE;
        // A null view, before the view exists or after it is gone, throws NullPointerException.
        // The catch swallows it and leaves both views as they were.
        try {
            vis = recentAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
            getView().findViewById(R.id.main_recent_title).setVisibility(vis);
            vis = recentAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
            getView().findViewById(R.id.main_recent_separator).setVisibility(vis);
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Exactly one of the empty view and the device list is visible, chosen by whether discovery
     * has found any device.
     */
    final void updateListVisibility() {
        int deviceCount = deviceAdapter.getCount();
        if (deviceCount > 0) {
            emptyView.setVisibility(View.GONE);
            displayList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            displayList.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog() {
        ProgressDialogFragment dialog = new ProgressDialogFragment(this);
        dialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
        // Running pending transactions adds the dialog right now, so a quick findFragmentByTag in
        // dismissProgressDialog can find it.
        getFragmentManager().executePendingTransactions();
    }

    private void dismissProgressDialog() {
        // Any failure while dismissing, such as a missing fragment manager, is printed and
        // ignored.
        try {
            DialogFragment progressDialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
            if (null != progressDialog) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter for recent entries. onlineAddresses decides which icon each cell draws, while
     * knownAddresses collects the addresses that answered in the current probe round. At the end
     * of the round knownAddresses replaces onlineAddresses: if A and B were online and only A
     * answers in the next round, B turns grey.
     */
    final class RecentAdapter extends ArrayAdapter<RecentDeviceEntry> {
        private List<String> onlineAddresses = new ArrayList<String>();
        private List<String> knownAddresses = new ArrayList<String>();
        private RecencyComparator recencySorter = new RecencyComparator();
        /**
         * Both icons are decoded once per adapter, using the fragment's resources.
         */
        private final Bitmap onIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_on);
        private final Bitmap offIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_server_off);

        public RecentAdapter(Context context) {
            super(context, R.layout.fragment_main_server_grid_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View recentRoot = convertView;
            // A recycled cell is reused; a new one is inflated only when none is given.
            if (null == recentRoot) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                recentRoot = inflater.inflate(R.layout.fragment_main_server_grid_item, null);
            }
            RecentDeviceEntry entry = getItem(position);
            ImageView status = (ImageView) recentRoot.findViewById(R.id.item_icon);
            // The icon depends only on whether the entry's address is in the online set.
            if (!onlineAddresses.contains(entry.getAddress())) {
                status.setImageBitmap(offIcon);
            } else {
                status.setImageBitmap(onIcon);
            }
            // A port of 0 means the receiver offers no such stream, so the matching icon is
            // hidden.
            recentRoot.findViewById(R.id.item_icon_video).setVisibility(entry.getVideoPort() != 0 ? View.VISIBLE : View.GONE);
            recentRoot.findViewById(R.id.item_icon_audio).setVisibility(entry.getAudioPort() != 0 ? View.VISIBLE : View.GONE);
            ((TextView) recentRoot.findViewById(R.id.item_title)).setText(entry.getName());
            recentRoot.setTag(entry);
            return recentRoot;
        }

        /**
         * Empty addresses are ignored. Only an address that was not yet online causes a redraw,
         * which is posted through runOnUiThread.
         */
        public void markOnline(final String address) {
            if (!TextUtils.isEmpty(address)) {
                if (!knownAddresses.contains(address)) {
                    knownAddresses.add(address);
                }
                if (!onlineAddresses.contains(address)) {
                    onlineAddresses.add(address);
                    getActivity().runOnUiThread(new AdapterRefreshRunnable(this));
                }
            }
        }

        /**
         * Called at the start of a probe round so that only this round's answers count.
         */
        public void clearPending() {
            knownAddresses.clear();
        }

        /**
         * Publishes the round's answers as the online set; the redraw and sort run through
         * runOnUiThread.
         */
        public void refreshOnline() {
            onlineAddresses.clear();
            onlineAddresses.addAll(knownAddresses);
            getActivity().runOnUiThread(new AdapterSorter(this));
        }

        public void sortByRecency() {
            sort(recencySorter);
        }
    }

    /**
     * List adapter fed by discovery callbacks. discoveredDevices is keyed by the lower-cased
     * service name, so an audio (raop) and a video (airplay) announcement with the same name merge
     * into one entry. For example, "Room" as raop on 7000 and "room" as airplay on 7100 give one
     * entry with audio 7000 and video 7100.
     */
    final class DeviceAdapter extends ArrayAdapter<RecentDeviceEntry> implements DiscoveryService.DiscoveryListener {
        private Map<String, RecentDeviceEntry> discoveredDevices = new HashMap<String, RecentDeviceEntry>();
        NameComparator nameSorter = new NameComparator();
        final MainFragment fragment = MainFragment.this;

        public DeviceAdapter(Context context) {
            super(context, R.layout.fragment_main_server_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View deviceRoot = convertView;
            if (null == deviceRoot) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                deviceRoot = inflater.inflate(R.layout.fragment_main_server_list_item, null);
            }
            RecentDeviceEntry entry = getItem(position);
            ImageView status = (ImageView) deviceRoot.findViewById(R.id.item_icon);
            deviceRoot.findViewById(R.id.item_icon_video).setVisibility(entry.getVideoPort() != 0 ? View.VISIBLE : View.GONE);
            deviceRoot.findViewById(R.id.item_icon_audio).setVisibility(entry.getAudioPort() != 0 ? View.VISIBLE : View.GONE);
            ((TextView) deviceRoot.findViewById(R.id.item_title)).setText(entry.getName());
            deviceRoot.setTag(entry);
            return deviceRoot;
        }

        @Override
        public void onRaopService(DiscoveryService.RaopServiceInfo info) {
            // The device id is upper-cased with Locale.US so equals() matches stored ids whatever
            // the default locale's case rules are.
            upsertDevice(info.name, info.type, info.deviceId.toUpperCase(Locale.US), info.address.getHostAddress(), info.port, info.passwordRequired);
        }

        @Override
        public void onAirPlayService(DiscoveryService.AirPlayServiceInfo info) {
            upsertDevice(info.name, info.type, info.deviceId.toUpperCase(Locale.US), info.address.getHostAddress(), info.port, info.passwordRequired);
        }

        @Override
        public void onServiceRemoved(String serviceName, String serviceType) {
            // The key is lower-cased the same way as in upsertDevice. Names never added are
            // ignored, and the item is removed on the UI thread.
            String key = serviceName.toLowerCase(Locale.US);
            if (discoveredDevices.containsKey(key)) {
                RecentDeviceEntry removedEntry = discoveredDevices.remove(key);
                getActivity().runOnUiThread(new AdapterItemRemover(this, removedEntry));
            }
        }

        private void upsertDevice(String name, String type, String deviceId, String host, int port, boolean passwordRequired) {
            RecentDeviceEntry device;
            RecentDeviceEntry cached;
            // A new key builds an entry; a known key updates the existing entry in place.
            String key = name.toLowerCase(Locale.US);
            if (!discoveredDevices.containsKey(key)) {
                device = new RecentDeviceEntry();
                device.setName(name);
                // The service type decides which port the announced port fills; a type containing
                // neither leaves both ports at 0.
                if (type.contains("raop")) {
                    device.setAudioPort(port);
                } else if (type.contains("airplay")) {
                    device.setVideoPort(port);
                }
                device.setDeviceId(deviceId);
                device.setAddress(host);
                device.setPasswordRequired(passwordRequired);
                device.setUseCount(0);
                cached = null;
                // A recent entry with the same device id supplies ports that this announcement did
                // not give.
                for (RecentDeviceEntry entry : recentServers) {
                    if (entry.getDeviceId().equals(deviceId)) {
                        cached = entry;
                        break;
                    }
                }
                // take over ports the recent entry already knows
                if (null != cached) {
                    if (device.getAudioPort() == 0) {
                        device.setAudioPort(cached.getAudioPort());
                    }
                    if (device.getVideoPort() == 0) {
                        device.setVideoPort(cached.getVideoPort());
                    }
                }
                discoveredDevices.put(key, device);
                getActivity().runOnUiThread(new AdapterItemAdder(this, device));
            } else {
                // Only the port of the announced type is overwritten, so the port learned from the
                // other service type is kept.
                device = discoveredDevices.get(key);
                device.setName(name);
                if (type.contains("raop")) {
                    device.setAudioPort(port);
                } else if (type.contains("airplay")) {
                    device.setVideoPort(port);
                }
                device.setDeviceId(deviceId);
                device.setAddress(host);
                device.setPasswordRequired(passwordRequired);
                getActivity().runOnUiThread(new AdapterNotifier(this));
            }
            // Syncs the matching recent entry: it is drawn as online, and it is written back to
            // the store only when address, name, password flag, or a port the device reports as
            // non-zero differs. For example, recent video 7000 against announced video 7100
            // triggers an update.
            for (RecentDeviceEntry entry : recentServers) {
                if (entry.getDeviceId().equals(device.getDeviceId())) {
                    recentAdapter.markOnline(device.getAddress());
                    if (!(entry.getAddress().equals(device.getAddress()) && entry.getName().equals(device.getName())) ||
                            (device.getVideoPort() > 0 && entry.getVideoPort() != device.getVideoPort()) ||
                            (device.getAudioPort() > 0 && entry.getAudioPort() != device.getAudioPort()) ||
                            entry.isPasswordRequired() != device.isPasswordRequired()) {
                        entry.setAddress(device.getAddress());
                        entry.setLastSeen(System.currentTimeMillis());
                        entry.setName(device.getName());
                        entry.setPasswordRequired(device.isPasswordRequired());
                        entry.setAudioPort(device.getAudioPort());
                        entry.setVideoPort(device.getVideoPort());
                        recentStore.update(entry);
                    }
                    break;
                }
            }
        }
    }

    private class RecencyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareRecency((RecentDeviceEntry) o1, (RecentDeviceEntry) o2);
        }

        public int compareRecency(RecentDeviceEntry entry1, RecentDeviceEntry entry2) {
            // Descending by use count: counts 5 and 2 give 2 - 5 = -3, so the entry with 5 sorts
            // first.
            return entry2.getUseCount() - entry1.getUseCount();
        }
    }

    class NameComparator implements Comparator {
        private NameComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((RecentDeviceEntry) o1, (RecentDeviceEntry) o2);
        }

        public int compareNames(RecentDeviceEntry entry1, RecentDeviceEntry entry2) {
            // Plain String.compareTo, so the order is case-sensitive.
            return entry1.getName().compareTo(entry2.getName());
        }
    }

    /**
     * UI events from the service, dialogs, probes and timers all meet here on the handler's Looper
     * thread.
     */
    class UiHandler extends Handler {
        private UiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVER_STATE: {
                    // msg.obj carries the session state and arg1 the reason; a null state is
                    // logged and dropped.
                    AppService.SessionState state = (AppService.SessionState) msg.obj;
                    if (null == state) {
                        log.debug("UI event EVENT_SERVER_STATE arg invalid");
                        break;
                    }
                    switch (state) {
                        case STARTING:
                            // A STARTING state with REASON_ABORT asks for a password. The dialog's
                            // confirm and cancel messages come back here as MSG_PASSWORD, with
                            // arg1 set to OK or CANCEL.
                            if (msg.arg1 == AppService.StateListener.REASON_ABORT) {
                                PasswordDialog authDialog = new PasswordDialog();
                                Message confirmMessage = uiHandler.obtainMessage(MSG_PASSWORD, ARG_PASSWORD_OK, 0);
                                authDialog.setConfirmMessage(confirmMessage);
                                Message cancelMessage = uiHandler.obtainMessage(MSG_PASSWORD, ARG_PASSWORD_CANCEL, 0);
                                authDialog.setCancelMessage(cancelMessage);
                                authDialog.show(getFragmentManager(), PasswordDialog.PASSWORD_TAG);
                            }
                            break;
                        case STARTED:
                            // Once started, the service's projection data becomes the current
                            // receiver.
                            pendingServer = (RecentDeviceEntry) appService.getProjectionData();
                            break;
                    }
                    break;
                }
                case MSG_PASSWORD:
                    switch (msg.arg1) {
                        case ARG_PASSWORD_OK:
                            if (null != appService) {
                                // msg.obj is read as the password entered in the dialog.
                                appService.setPassword((String) msg.obj);
                            }
                            break;
                        case ARG_PASSWORD_CANCEL:
                            if (null != appService) {
                                appService.requestClose();
                            }
                            break;
                    }
                    break;
                case MSG_DIALOG_CODE: {
                    // msg.obj carries the targets. Each target is probed at its host and port,
                    // with its deviceId and name query parameters stored on the probe.
                    List<Uri> targets = (List<Uri>) msg.obj;
                    log.trace("EVENT_DIALOG_CODE targets:{}", targets);
                    if (targets != null) {
                        // Shown before the probes start, so a fast reply finds it to dismiss.
                        showProgressDialog();
                        // One handler serves the whole batch, so its handled flag lets only the
                        // first successful reply act.
                        ConnectResultHandler handler = new ConnectResultHandler();
                        for (Uri uri : targets) {
                            DeviceProbe probe = new DeviceProbe(handler);
                            probe.setMac(uri.getQueryParameter("deviceId"));
                            probe.setReceiverName(uri.getQueryParameter("name"));
                            probe.probe(uri.getHost(), preferredName, uri.getPort());
                        }
                        // If no probe succeeds within 5 seconds, MSG_CONNECT_TIMEOUT fires; a
                        // success removes it.
                        sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 5000);
                    }
                    break;
                }
                case MSG_LICENSE:
                    switch (msg.arg1) {
                        case ARG_LICENSE_HIDE:
                            licenseView.setVisibility(View.GONE);
                            break;
                        case ARG_LICENSE_SHOW:
                            licenseView.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                case MSG_CONNECT_TIMEOUT: {
                    // The wait is over: the progress dialog is replaced by the connect-failed
                    // dialog.
                    dismissProgressDialog();
                    ConnectFailedDialog dialog = new ConnectFailedDialog(this);
                    dialog.show(getFragmentManager(), TAG_CONNECT_FAILED_DIALOG);
                    break;
                }
                case MSG_REFRESH: {
                    // arg1 != 0 marks the end of a probe round
                    boolean probeDone = msg.arg1 != 0;
                    // Each refresh cycle has two phases. A start message (arg1 0) probes every
                    // recent entry and schedules an end message (arg1 1) 5 seconds later. The end
                    // message publishes the online set and schedules the next start 30 seconds
                    // later, so a full cycle takes 35 seconds. Removing before each send keeps a
                    // single refresh queued.
                    if (probeDone) {
                        recentAdapter.refreshOnline();
                        removeMessages(MSG_REFRESH);
                        sendEmptyMessageDelayed(MSG_REFRESH, 30000);
                        if (null != stateListener)
                            stateListener.onStateChanged(StateListener.State.STOP);
                        if (!listShown) {
                            listShown = true;
                            updateListVisibility();
                        }
                    } else {
                        recentAdapter.clearPending();
                        ProbeResultHandler handler = new ProbeResultHandler();
                        for (RecentDeviceEntry recentEntry : recentServers) {
                            // Recent entries are probed on their video port.
                            new DeviceProbe(handler).probe(recentEntry.getAddress(), preferredName, recentEntry.getVideoPort());
                        }
                        removeMessages(MSG_REFRESH);
                        sendMessageDelayed(obtainMessage(MSG_REFRESH, 1, 0, handler), 5000);
                        if (null != stateListener)
                            stateListener.onStateChanged(StateListener.State.START);
                    }
                    break;
                }
                default:
                    log.warn("Unsupported UI event {}", msg.what);
                    break;
            }
        }
    }

    private class AppServiceLink implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder, so the service runs in this
            // process. The state listener is registered as soon as the service is available.
            appService = ((AppService.LocalBinder) service).getService();
            appService.addStateListener(serverListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped here; the listener is removed in onDestroy.
            appService = null;
        }
    }

    private class ProbeResultHandler implements DeviceProbe.ProbeListener {
        @Override
        public void onProbeResult(DeviceProbe probe, int result, String message) {
            log.trace("address:{} responseCode:{} responseMessage:<{}>", probe.getAddress(), result, message);
            // Only HTTP 200 counts as online. Any other result leaves the address out of this
            // round, so it turns grey when the round ends.
            if (HttpURLConnection.HTTP_OK == result) {
                recentAdapter.markOnline(probe.getAddress());
                for (RecentDeviceEntry entry : recentServers) {
                    // The first recent entry with the probed address gets a fresh last-seen time,
                    // which is saved to the store.
                    if (entry.getAddress().equals(probe.getAddress())) {
                        entry.setLastSeen(System.currentTimeMillis());
                        recentStore.update(entry);
                        break;
                    }
                }
            }
        }
    }

    private class ConnectResultHandler implements DeviceProbe.ProbeListener {
        /**
         * One instance is shared by every probe in a batch, so once it is set, later replies are
         * ignored.
         */
        private boolean handled = false;

        @Override
        @SuppressLint("NewApi")
        public void onProbeResult(DeviceProbe probe, int result, String message) {
            log.trace("handled:{} address:{} responseCode:{} responseMessage:<{}>", handled, probe.getAddress(), result, message);
            if (!handled && HttpURLConnection.HTTP_OK == result) {
                handled = true;
                dismissProgressDialog();
                // Cancels the pending timeout so the failure dialog does not follow a success.
                uiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                // A new capture is requested only when no session is active. The recent entry
                // below is updated either way.
                if (!appService.isSessionActive()) {
                    pendingServer = new RecentDeviceEntry();
                    pendingServer.setAddress(probe.getAddress());
                    pendingServer.setName(probe.getReceiverName());
                    pendingServer.setDeviceId(probe.getMac());
                    pendingServer.setVideoPort(probe.getPort());
                    // The audio port is set to a fixed value here, not taken from the probe.
                    pendingServer.setAudioPort(47000);
                    // Without a projection manager no capture is requested, so onActivityResult
                    // never runs and the receiver is not recorded.
                    if (null != projectionManager) {
                        Intent startIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(startIntent, REQUEST_SCREEN_CAPTURE);
                    }
                }
                // The matching recent entry is updated in memory only; this path does not write it
                // to the store.
                for (RecentDeviceEntry entry : recentServers) {
                    if (entry.getDeviceId().equals(probe.getMac())) {
                        entry.setAddress(probe.getAddress());
                        entry.setName(probe.getReceiverName());
                        entry.setVideoPort(probe.getPort());
                        entry.setAudioPort(47000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Null-safe check: true only for an entry with a positive audio port.
     */
    static boolean hasAudio(RecentDeviceEntry entry) {
        return null != entry && entry.getAudioPort() > 0;
    }

    /**
     * Null-safe check: true only for an entry with a positive video port.
     */
    static boolean hasVideo(RecentDeviceEntry entry) {
        return null != entry && entry.getVideoPort() > 0;
    }

    /**
     * Receives START when a probe round begins and STOP when it ends.
     */
    public interface StateListener {
        public enum State {
            START, STOP
        }

        public void onStateChanged(State state);
    }
}
