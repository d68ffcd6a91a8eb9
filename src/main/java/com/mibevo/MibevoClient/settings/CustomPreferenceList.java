/*
 * Single-choice list preference shown in a custom Dialog. The constructor loads display labels
 * (entries) and stored values (entryValues) from array resources, plus optional header texts from
 * the CustomPreferenceList styleable, and builds the dialog. A row click runs setupDialog and then
 * updateEntries, which fills the inner adapter and highlights the row whose value equals the
 * persisted string, before showing the window. Picking an enabled row persists the value at the
 * same index through processClick and discards the dialog, so labels and values are matched by
 * index. Rows can be greyed out and made unselectable via disableEntry, and dialog visibility
 * survives configuration changes through the saved Bundle.
 */
package com.mibevo.MibevoClient.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class CustomPreferenceList extends Preference {
    final String TAG = "CustomPreferenceList";

    Dialog settingsDialog;
    Context context;
    private ListView lvEntries;
    /**
     * Display labels; the value saved for a label sits at the same index in valuesArray.
     */
    String[] entriesArray = null;
    String[] valuesArray = null;

    String headerText;
    String headerDescription;
    String defaultValue;
    /**
     * Created in the constructor and kept across dialog rebuilds, so per-row enabled flags outlive
     * any one dialog.
     */
    CustomPreferenceListAdapter listAdapter;

    public CustomPreferenceList(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d(TAG, "Starting CustomPreferenceList");
        this.context = context;
        listAdapter = new CustomPreferenceListAdapter(context);

        // -1 marks an absent attribute, since getResourceId returns the fallback in that case.
        int entriesId = -1, valuesId = -1;
        String defaultValue = null;

        // Indices: 0 is entries, 1 is defaultValue and 2 is entryValues, in this array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues });
        entriesId = a.getResourceId(0, -1);
        valuesId  = a.getResourceId(2, -1);
        defaultValue  = a.getString(1);
        a.recycle();

        this.defaultValue = defaultValue;
        if (this.defaultValue == null) {
            // Fallback when no defaultValue attribute is given; a row starts highlighted only if
            // the value in effect matches one of entryValues.
            this.defaultValue = "5"; // XXX default value
        }

        Log.d(TAG, "default value="+this.defaultValue);

        if (entriesId != -1) {
            this.entriesArray = context.getResources().getStringArray(entriesId);
        }
        if (valuesId != -1) {
            this.valuesArray = context.getResources().getStringArray(valuesId);
        }

        if (this.entriesArray != null) {
            listAdapter.setList(this.entriesArray);
        }

        a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferenceList);
        String headText = null;
        String desc     = null;

        // Only attributes actually present are visited, so a missing headerText or
        // headerDescription stays null and its view is later hidden.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
            case R.styleable.CustomPreferenceList_headerText:
                headText  = a.getString(attr);
                break;
            case R.styleable.CustomPreferenceList_headerDescription:
                desc  = a.getString(attr);
                break;
            }
        }
        a.recycle();

        this.headerText = headText;
        this.headerDescription = desc;

        if (this.defaultValue != null) {
            setDefaultValue(this.defaultValue);
        }

        // Built up front; onClick reuses it until a selection or the back control clears it.
        setupDialog();
        Log.d(TAG, "Ending CustomPreferenceList");
    }

    @Override
    public void onPrepareForRemoval() {
        Log.d(TAG, "Starting onPrepareForRemoval");
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        Log.d(TAG, "Ending onPrepareForRemoval");
    }

    /**
     * Only replaces the array; the adapter receives it in updateEntries on the next open.
     */
    public void setEntries(String[] entries) {
        entriesArray = entries;
    }

    /**
     * Falls back to getContext() when the stored context is null.
     */
    public void setEntries(int id) {
        if (this.context ==  null) {
            this.context = getContext();
        }
        this.entriesArray = this.context.getResources().getStringArray(id);
    }

    public void setValues(int id) {
        if (this.context ==  null) {
            this.context = getContext();
        }
        this.valuesArray = this.context.getResources().getStringArray(id);
    }

    private void setupDialog() {
        Log.d(TAG, "Starting setupDialog");
        // Window, header texts and back handler are set once per Dialog instance; the list lookup
        // and item listener below run on every call.
        if (settingsDialog == null) {
            settingsDialog = new Dialog(getContext(), R.style.CustomPreferenceTheme);
            settingsDialog.setContentView(R.layout.preference_list);

            // Accepts either id for the back control; with neither, the dialog closes only by
            // picking a row or via the system back key.
            LinearLayout l = (LinearLayout) settingsDialog.findViewById(R.id.back_layout);
            if (l == null) {
                l = (LinearLayout) settingsDialog.findViewById(R.id.back_arrow);
            }
            if (l != null) {
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.hide();
                        settingsDialog.dismiss();
                        settingsDialog = null;
                    }
                });
            }

            TextView title = (TextView) settingsDialog.findViewById(R.id.headerText);
            if (title != null) {
                if (headerText != null) {
                    title.setText(headerText);
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }
            }
            TextView desc = (TextView) settingsDialog.findViewById(R.id.headerDescription);
            if (desc != null) {
                if (headerDescription != null) {
                    desc.setText(headerDescription);
                    desc.setVisibility(View.VISIBLE);
                } else {
                    desc.setVisibility(View.GONE);
                }
            }
        }
        lvEntries = (ListView) settingsDialog.findViewById(R.id.preference_list);
        if (lvEntries != null) {
            lvEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks beyond valuesArray or on a disabled row are ignored and leave the
                    // dialog open; e.g. with 3 values, position 3 does nothing.
                    if (valuesArray != null && valuesArray.length > position) {
                        if (listAdapter.isEnabled(position) == false) {
                            return;
                        }
                        // Hidden before persisting, then dismissed and cleared so the next open
                        // builds a new dialog.
                        settingsDialog.hide();
                        processClick(valuesArray[position]);
                        settingsDialog.dismiss();
                        settingsDialog = null;
                    }
                }
            });
        }
        Log.d(TAG, "Ending setupDialog");
    }

    /**
     * Requires setupDialog to have set lvEntries. Rebinds the adapter to the current labels and
     * selects the index whose value equals the persisted string, or the default if nothing is
     * stored; e.g. values {"1","5","10"} with "5" stored selects position 1. With no match the
     * previous selection is kept.
     */
    private void updateEntries() {
        if (entriesArray != null) {
            if (listAdapter == null) {
                listAdapter = new CustomPreferenceListAdapter(context);
            }
            listAdapter.setList(entriesArray);
            lvEntries.setAdapter(listAdapter);


            if (valuesArray != null) {
                String value = defaultValue;

                value = getPersistedString(value);

                if (value != null) {
                    for (int i=0;i<valuesArray.length;i++) {
                        if (value.equals(valuesArray[i])) {
                            listAdapter.setSelectedPosition(i);
                        }
                    }
                }
            }
            lvEntries.requestLayout();
        }
    }

    @Override
    protected void onClick() {
        Log.d(TAG, "Starting onClick");
        setupDialog();

        updateEntries();

        if (settingsDialog != null) {
            settingsDialog.show();
        }
        Log.d(TAG, "Ending onClick");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Log.d(TAG, "Starting onGetDefaultValue");
        Log.d(TAG, "Ending onGetDefaultValue");
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Log.d(TAG, "Starting onSetInitialValue");
        // Without a value to restore, persists the default passed in, which is the one given to
        // setDefaultValue in the constructor.
        if (!restoreValue) {
            persistString((String)defaultValue);
        }
        Log.d(TAG, "Ending onSetInitialValue");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d(TAG, "Starting onSaveInstanceState");
        // Visibility is read before any dismissal so the Bundle still records the dialog as open.
        boolean visible = (settingsDialog != null && settingsDialog.isShowing());
        if (visible && getContext() instanceof Activity && ((Activity) getContext()).isChangingConfigurations()) {
            // The screen is being recreated, so this window goes and a new one is shown after restore.
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState ());
        bundle.putBoolean("isVisible", visible);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.d(TAG, "Starting onRestoreInstanceState");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;

            // Rebuilds and refills the dialog after recreation when it was open at save time.
            if (bundle.getBoolean("isVisible")) {
                setupDialog();
                updateEntries();
                if (settingsDialog != null) {
                    settingsDialog.show();
                }
            }

            state = bundle.getParcelable("instanceState");
            super.onRestoreInstanceState(state);
            notifyChanged();
        }
        Log.d(TAG, "Ending onRestoreInstanceState B");
    }

    private void processClick(String value) {
        Log.d(TAG, "Starting processClick");
        String saveValue = value;

        // A listener returning false vetoes the choice; the dialog still closes but nothing is
        // stored.
        if (!callChangeListener(saveValue)) {
            Log.d(TAG, "Ending processClick A");
            return;
        }

        persistString(saveValue);
        notifyChanged();
        Log.d(TAG, "Ending processClick B");
    }

    /**
     * Enable the position from the entities list
     *
     * @param pos
     */
    public void enableEntry(int pos) {
        // Out-of-range positions are ignored by the adapter; the change shows the next time the
        // list is drawn.
        if (listAdapter != null) {
            listAdapter.enablePos(pos);
        }
    }

    /**
     * Disable the position from the entities list
     *
     * @param pos
     */
    public void disableEntry(int pos) {
        if (listAdapter != null) {
            listAdapter.disablePos(pos);
        }
    }

    /**
     * Adapter for the dialog list: labels come from entries, each with an enabled flag, and the
     * row at selectedPos gets the selected background.
     */
    private class CustomPreferenceListAdapter extends BaseAdapter {
        private final String TAG = "CustomPreferenceListAdapter";
        private int           colorNormal;
        private int           colorSelected;
        private int           colorText;
        private int           colorTextDisabled;
        private LayoutInflater mInflater;
        private Context       context;
        /**
         * Starts at 0, so the first row is highlighted until updateEntries finds a matching value.
         */
        private int           selectedPos = 0;
        String[] entries = new String[0];
        boolean[] enabled = null;

        public CustomPreferenceListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);

            colorSelected = context.getResources().getColor(R.color.mibevo_list_background_selected);
            colorNormal =  context.getResources().getColor(R.color.mibevo_list_background_normal);
            colorText =  context.getResources().getColor(R.color.customdialog_body_text);
            colorTextDisabled =  context.getResources().getColor(R.color.customdialog_body_text_disabled);
        }

        public void setList(String[] list) {
            this.entries = list;
            // Flags reset to all enabled only when the length changes, so disabled rows survive
            // the setList call made on each open; e.g. 3 labels with row 1 disabled stay so after
            // reopening with 3 labels, but 4 labels reset every flag.
            if (enabled == null || enabled.length != list.length) {
                enabled = new boolean[this.entries.length];
                for (int i=0;i<enabled.length;i++) {
                    enabled[i] = true;
                }
            }
            notifyDataSetChanged();
        }

        public void setSelectedPosition(int position) {
            selectedPos = position;
            notifyDataSetChanged();
        }

        /**
         * Return whether the entry at the specified position is enabled
         *
         * @param position
         *
         * @return true if the entry is enabled
         */
        @Override
        public boolean isEnabled(int position) {
            if (enabled == null) {
                return true;
            }

            // Out-of-range positions count as disabled so the item click handler ignores them.
            if (position < 0 || position >= enabled.length) {
                return false;
            }

            return enabled[position];
        }

        /**
         * Enable the position from the entities list
         *
         * @param position
         */
        public void enablePos(int position) {
            if (enabled == null || position < 0 || position >= enabled.length) {
                return;
            }
            enabled[position] = true;
            notifyDataSetChanged();
        }

        /**
         * Disable the position from the entities list
         *
         * @param position
         */
        public void disablePos(int position) {
            if (enabled == null || position < 0 || position >= enabled.length) {
                return;
            }
            enabled[position] = false;
            notifyDataSetChanged();
        }

        public String getEntry(int position) {
            if (position < entries.length && position >= 0) {
                return entries[position];
            }
            else {
                return null;
            }
        }

        public int getCount() {
            return entries.length;
        }

        /**
         * Returns the position itself; rows are identified by index, not by label.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            // Out-of-range positions give -1; e.g. with 3 entries, position 3 gives -1 because 3 +
            // 1 > 3.
            if (position + 1 > entries.length || position < 0) {
                return -1;
            }
            return position;
        }

        class ViewHolder {
            TextView text;
            LinearLayout layout;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so the child lookups run only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference_list_entry, null);

                holder = new ViewHolder();

                holder.text    = (TextView)convertView.findViewById(R.id.setting_text);
                holder.layout  = (LinearLayout)convertView.findViewById(R.id.setting_layout);

                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            if (position >= entries.length) {
                Log.e(TAG, "getView: position="+position+" > entities.length="+entries.length);
                return null;
            }
            String entry = null;
            try {
                entry  = entries[position];
            }
            catch (Exception ex) {
                Log.e(TAG, "GOT EXCEPTION ACCESSING ENTITIES");
                return convertView;
            }

            if (entry != null) {
                holder.text.setText(entry);
            }

            // Rows without a flag count as enabled; enabled rows get normal text and the selected
            // or normal background, disabled rows the normal background and dimmed text.
            if (enabled == null || position >= enabled.length || enabled[position]) {
                holder.layout.setEnabled(true);
                holder.text.setTextColor(colorText);
                if (selectedPos == position) {
                    holder.layout.setBackgroundColor(colorSelected);
                }
                else {
                    holder.layout.setBackgroundColor(colorNormal);
                }
                convertView.setClickable(false);
            }
            else {
                holder.layout.setEnabled(false);
                holder.layout.setBackgroundColor(colorNormal);
                holder.text.setTextColor(colorTextDisabled);
            }

            return convertView;
        }
    }
}
