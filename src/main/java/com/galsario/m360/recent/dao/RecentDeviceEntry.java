/*
 * A plain holder read and written whole by RecentStore, which maps each field to one column and
 * stores passwordRequired as 0 or 1; nothing here checks ports or ids.
 */
package com.galsario.m360.recent.dao;

/**
 * A receiver, as discovered or as stored in the recent list. A port of 0 means the receiver does
 * not offer that service. Text fields start empty, not null.
 */
public class RecentDeviceEntry {

    private String name = "";
    private String address = "";
    private String deviceId = "";
    private int videoPort;
    private int audioPort;
    private boolean passwordRequired;
    /**
     * useCount and lastSeen set the order of RecentStore.getRecent: the higher count first, and on
     * a tie the larger lastSeen.
     */
    private int useCount;
    private long lastSeen;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * A null id passed here makes RecentStore.insert fail on the NOT NULL column.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public String toString() {
        // Example: name "Den", id "r1", an empty address and ports 7000 and 0 give "Den[r1]
        // video:7000 audio:0", with two spaces where the address would be.
        return String.format("%s[%s] %s video:%d audio:%d", name, deviceId, address, videoPort, audioPort);
    }
}
