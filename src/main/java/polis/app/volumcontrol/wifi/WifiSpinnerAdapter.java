/*
 * Turns the device's configured Wi-Fi networks into spinner rows for WifiListAdapter and
 * AddWifiDialog. wifiEntries is public because both classes read it, and WifiListAdapter inserts
 * missing stored entries at its front. reloadNetworks rebuilds the list from WifiManager, which
 * drops such entries. Closed spinners use the colour from setTextColor, while the drop-down list
 * uses a fixed dark colour.
 */
package polis.app.volumcontrol.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import polis.app.volumcontrol.R;

/**
 * Spinner adapter over the device's configured Wi-Fi networks, sorted by SSID. Stored entries
 * marked notConfigured are drawn in the highlight colour.
 */
public class WifiSpinnerAdapter extends BaseAdapter {

    private static int highlightColor = 0xFFFF5550;
    View itemView;
    View dropDownView;
    public List<WifiNetworkConfig> wifiEntries = new ArrayList<>();
    private WifiManager wifiManager;
    private LayoutInflater inflater;
    private int textColor;

    public WifiSpinnerAdapter(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        inflater = LayoutInflater.from(context);
        reloadNetworks();
    }

    public void reloadNetworks() {
        wifiEntries.clear();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // A null list from WifiManager leaves the spinner empty rather than failing.
        if (configs != null) {
            for (WifiConfiguration wifiConfig : configs) {
                // Quotes are stripped so SSIDs compare equal to the unquoted ones GCMService reads
                // from the current connection.
                wifiEntries.add(new WifiNetworkConfig(wifiConfig.networkId, wifiConfig.SSID.replaceAll("\"", "")));
            }
        }

        Collections.sort(wifiEntries, new Comparator<WifiNetworkConfig>() {
            public int compare(WifiNetworkConfig first, WifiNetworkConfig second) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                // upper-case letters have lower code points.
                return first.getSsid().compareTo(second.getSsid());
            }
        });

    }

    /**
     * Read on every getView, so one value applies to every spinner sharing this adapter.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getCount() {
        return wifiEntries.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        dropDownView = convertView;
        if (dropDownView == null) {
            dropDownView = inflater.inflate(
                    R.layout.spinner_item, null);
        }

        TextView textView = dropDownView.findViewById(R.id.spinner_text);
        textView.setText(wifiEntries.get(position).getSsid());
        textView.setTextSize(23);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(5, 15, 5, 15);
        // Drop-down rows always start dark, whatever setTextColor was given.
        textView.setTextColor(0xF0000000);
        if (wifiEntries.get(position).notConfigured) {
            textView.setTextColor(highlightColor);
        }
        return dropDownView;
    }

    public Object getItem(int position) {
        return wifiEntries.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an entry is inserted at the front.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        itemView = convertView;
        if (convertView == null) {
            itemView = inflater.inflate(
                    R.layout.spinner_item, null);
        }

        if (wifiEntries.get(position) != null) {
            TextView textView = itemView.findViewById(R.id.spinner_text);
            textView.setText(wifiEntries.get(position).getSsid());
            textView.setTextSize(23);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(5, 5, 5, 5);
            textView.setTextColor(textColor);
            // 0xFFFFFFF0 is the colour WifiListAdapter passes for expanded rows; only then is the
            // item background set.
            if (textColor == 0xFFFFFFF0) {
                itemView.findViewById(R.id.spinner_item).setBackgroundColor(0x002FB1E8);
            }
            // Set after the normal colour so it overrides it.
            if (wifiEntries.get(position).notConfigured) {
                textView.setTextColor(highlightColor);
            }
        }
        return itemView;
    }
}
