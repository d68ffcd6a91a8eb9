/*
 * Adapts an array of SettingsValues (a title and an icon each) to a list, drawing each row from
 * the settings_category_entry layout and highlighting one selected row with a colored background
 * and a visible arrow image. setSettingsList replaces the array and setSelectedPosition moves the
 * highlight, and each asks the list to redraw. getView then reads both the array and the selected
 * index for every row it binds.
 */
package com.mibevo.MibevoClient.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class SettingsCategoryAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static String TAG = "SettingsCategoryAdapter";

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView listArrow, icon;
        TextView text;
        LinearLayout listBackground;
    }

    public static class SettingsValues{
        String title;
        Drawable iconDrawable;
    }

    private LayoutInflater mInflater;

    /**
     * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
     */
    private int selected = -1;
    private Context context;

    private int selectedColor, unselectedColor;
    /**
     * Starts empty, so the count is zero and getView returns null for every position until
     * setSettingsList is called.
     */
    private SettingsValues[] settings = new SettingsValues[0];



    public SettingsCategoryAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        selectedColor = context.getResources().getColor(R.color.mibevo_list_background_selected);
        unselectedColor = context.getResources().getColor(android.R.color.transparent);
    }

    public void setSettingsList(SettingsValues[] settings){
    	this.settings = settings;
    	this.notifyDataSetChanged();
    }
    /**
     * @return the maximum amount of items that this adapter shows.
     */
    public int getMaxCount() {
        return settings.length;
    }

    public int getCount() {
        return settings.length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows at or past the array length are disabled; since getCount equals the array length,
        // every listed row is enabled.
        return position < settings.length;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < settings.length) {
            return 1;
        }
        return 0;
    }

    public Object getItem(int position) {
        // Returns the position itself as a boxed Integer, not the SettingsValues entry at that
        // position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A position beyond the array yields null instead of a view.
        if (position >= settings.length) {
            return null;
        }

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_category_entry, null);
            holder = new ViewHolder();

            holder.listBackground = (LinearLayout) convertView.findViewById(R.id.list_category_entry);
            holder.listArrow =  (ImageView)convertView.findViewById(R.id.active_image);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);

            // The holder is stored on the new row so that the branch below can reuse it when this
            // row comes back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(settings[position].title);
        holder.icon.setImageDrawable(settings[position].iconDrawable);

    // Both branches set the arrow and the background, so a recycled row that was highlighted
    // before loses its highlight. The null checks let layouts without those views still bind.
    if (position == selected) {
        if(holder.listArrow != null)
        	holder.listArrow.setVisibility(View.VISIBLE);
        if(holder.listBackground != null)
            holder.listBackground.setBackgroundColor(selectedColor);
    } else {
    	if(holder.listArrow != null)
    		holder.listArrow.setVisibility(View.INVISIBLE);
        if(holder.listBackground != null)
            holder.listBackground.setBackgroundColor(unselectedColor);
    }

        return convertView;
    }

    public void setSelectedPosition(int position) {
    	// Any int is taken; a value outside 0..count-1, such as -1, leaves every row
    	// unhighlighted.
    	selected = position;
    	this.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selected;
    }

    protected Context getContext() {
        return context;
    }
}
