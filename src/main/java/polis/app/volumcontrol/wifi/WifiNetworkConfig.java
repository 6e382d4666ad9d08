package polis.app.volumcontrol.wifi;

/**
 * A stored Wi-Fi entry, kept in tbl_wifi: volume holds the row id, channel the profile applied on
 * connect, mode the network id, ssid the network name and signal the profile applied on
 * disconnect (-1 for none).
 */
public class WifiNetworkConfig {
    private int volume;
    private int channel;
    private int mode;
    private String ssid;
    private int signal;
    // set for a stored network that is no longer configured on the device, drawn highlighted
    public boolean enabled;

    public WifiNetworkConfig() {
    }

    public WifiNetworkConfig(int networkId, String ssid) {
        this.mode = networkId;
        this.ssid = ssid;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }
}
