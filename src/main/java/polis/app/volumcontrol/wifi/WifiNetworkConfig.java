package polis.app.volumcontrol.wifi;

/**
 * A stored Wi-Fi entry, kept in tbl_wifi: its row id, the profile applied on connect, the network
 * id, the network name and the profile applied on disconnect (-1 for none).
 */
public class WifiNetworkConfig {
    private int id;
    private int profileId;
    private int networkId;
    private String ssid;
    /**
     * -1 means nothing is applied on disconnect, and 0 is the unset value.
     */
    private int disconnectProfileId;
    // set for a stored network that is no longer configured on the device, drawn highlighted
    public boolean notConfigured;

    public WifiNetworkConfig() {
    }

    /**
     * Entry for a network configured on the device. id, profileId and disconnectProfileId stay 0
     * until set, so callers set -1 for no disconnect profile.
     */
    public WifiNetworkConfig(int networkId, String ssid) {
        this.networkId = networkId;
        this.ssid = ssid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getDisconnectProfileId() {
        return disconnectProfileId;
    }

    public void setDisconnectProfileId(int disconnectProfileId) {
        this.disconnectProfileId = disconnectProfileId;
    }
}
