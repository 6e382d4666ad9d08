/*
 * Supplies profile names to a spinner. The closed view uses the text color given to the
 * constructor, and for one light color it also sets a background. Drop-down rows always use dark
 * text with larger vertical padding. Item ids are list positions, not profile row ids.
 */
package polis.app.volumcontrol.profile;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import polis.app.volumcontrol.R;

public class ProfileSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int textColor;
    /**
     * The initial list is replaced by the constructor argument, whose reference is kept without
     * copying.
     */
    List<Profile> profiles = new ArrayList<Profile>();

    public ProfileSpinnerAdapter(Context context, ArrayList<Profile> profiles, int color) {
        inflater = LayoutInflater.from(context);
        this.profiles = profiles;
        this.textColor = color;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item, null);
        }

        TextView textView = convertView.findViewById(R.id.spinner_text);
        textView.setText(profiles.get(position).getName());
        textView.setTextSize(23);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(5, 15, 5, 15);
        // Drop-down rows always use this dark color, whatever textColor is.
        textView.setTextColor(0xf0000000);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned, so callers must map it back to a profile through getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item, null);
        }


        Profile profile = profiles.get(position);
        // A null entry is skipped, and the view is returned without its text being set.
        if (profile != null) {
            TextView textView = convertView.findViewById(R.id.spinner_text);
            textView.setText(profiles.get(position).getName());
            textView.setTextSize(23);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(5, 5, 5, 5);
            textView.setTextColor(textColor);
            // Only this exact light text color triggers the background change; any other color
            // keeps the layout's background.
            if (textColor == 0xfffffff0) {
                RelativeLayout rL = convertView.findViewById(R.id.spinner_item);
                rL.setBackgroundColor(0x2FB1E8);
            }
        }
        return convertView;
    }
}
