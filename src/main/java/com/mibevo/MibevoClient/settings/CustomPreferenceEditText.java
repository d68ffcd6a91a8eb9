/*
 * Text preference edited in a custom Dialog. setupDialog builds the window once and, on every
 * call, reloads the persisted string into its EditText and attaches the OK and cancel handlers. A
 * row click shows the dialog; OK passes the text to processClick, which asks the change listener
 * and then persists it, and both buttons dismiss the dialog and null it so the next open builds a
 * fresh one. When the inputType attribute marks a password, values are stored encrypted through
 * SettingsStatic and decrypted only for display. Dialog visibility is carried across configuration
 * changes in the saved-state Bundle.
 */
package com.mibevo.MibevoClient.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class CustomPreferenceEditText extends Preference {
    final String TAG = "CustomPreferenceEditText";

    /**
     * Last value loaded into the edit field, already decrypted for passwords.
     */
    String setValue;
    Dialog settingsDialog;

    String dialogTitle;
    String defaultValue;
    boolean password;
    int inputType;

    EditText dataValue;

    public CustomPreferenceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        String dialogTitle = null;
        String defaultValue = null;

        // Indices: 0 is defaultValue, 1 is dialogTitle and 2 is inputType, in this array's order;
        // inputType falls back to 0, which later means the EditText keeps its own input type.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.defaultValue, android.R.attr.dialogTitle, android.R.attr.inputType });
        dialogTitle = a.getString(1);
        defaultValue = a.getString(0);
        inputType = a.getInt(2, 0);

        // Both bits must be set: textPassword is 0x81, so 0x81 & 0x01 and 0x81 & 0x80 are both
        // non-zero and password becomes true, while plain text 0x01 leaves it false.
        if ((inputType & InputType.TYPE_CLASS_TEXT) != 0 && (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            password = true;
        } else {
            password = false;
        }
        a.recycle();

        this.dialogTitle = dialogTitle;
        this.defaultValue = defaultValue;
        if (defaultValue != null) {
            setDefaultValue(defaultValue);
        }

        // Built here so getEditText can hand out the field before the dialog has ever been shown.
        setupDialog();
    }

    /**
     * Returns the cached field when present; otherwise rebuilds the dialog and looks the field up,
     * giving null only if no dialog exists.
     */
    public EditText getEditText() {
        if (dataValue != null) {
            return dataValue;
        }
        setupDialog();
        if (settingsDialog == null) {
            return null;
        }
        EditText editText = (EditText) settingsDialog.findViewById(R.id.edit_text);
        return editText;
    }

    private void setupDialog() {
        if (settingsDialog == null) {
            settingsDialog = new Dialog(getContext(), R.style.CustomPreferenceTheme);
            settingsDialog.setContentView(R.layout.preference_edittext);
            settingsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        TextView titleText = (TextView) settingsDialog.findViewById(R.id.title_text);
        if (titleText != null) {
            if (dialogTitle != null) {
                titleText.setText(dialogTitle);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }
        }

        dataValue = (EditText) settingsDialog.findViewById(R.id.edit_text);
        if (dataValue != null) {
            // The persisted string takes precedence; the attribute default applies only when
            // nothing is stored.
            setValue = defaultValue;

            setValue = getPersistedString(setValue);

            if (password) {
                setValue = decryptPassword(setValue);
            }

            dataValue.setText(setValue);

            if (setValue != null) {
                int length = setValue.length();
                // Places the cursor after the last character, e.g. at 5 for a five-letter value.
                dataValue.setSelection(length);
            }

            if (password) {
                dataValue.setTransformationMethod(new PasswordTransformationMethod());
            }

            if (inputType != 0) {
                dataValue.setInputType(inputType);
            }
        }

        // OK hides the window before persisting, then dismisses it and clears the field so the
        // next open rebuilds the dialog and reloads the stored value.
        TextView text = (TextView) settingsDialog.findViewById(R.id.positive_button);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String val = dataValue.getText().toString();
                settingsDialog.hide();
                processClick(val);
                settingsDialog.dismiss();
                settingsDialog = null;
            }
        });
        text = (TextView) settingsDialog.findViewById(R.id.negative_button);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsDialog.hide();
                settingsDialog.dismiss();
                settingsDialog = null;
            }
        });

    }

    @Override
    protected void onClick() {
        setupDialog();

        if (settingsDialog != null) {
            settingsDialog.show();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without a value to restore, the attribute default held in the field (not the parameter)
        // is written, encrypted first for passwords so it matches the form processClick stores.
        if (!restoreValue) {
            String value = this.defaultValue;

            if (password) {
                value = encryptPassword(value);
            }

            persistString(value);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState () {
        Log.d(TAG, "Starting onSaveInstanceState");
        // Visibility is captured before any dismissal so the Bundle still reports the dialog as
        // open.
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

            // Reopens the dialog after recreation when it was showing at save time; the
            // framework's own state is then restored from the wrapped Parcelable.
            if (bundle.getBoolean("isVisible")) {
                setupDialog();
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
        String saveValue = value;

        if (password) {
            saveValue = encryptPassword(saveValue);
        }

        // A listener returning false vetoes the change, so nothing is persisted or refreshed; for
        // passwords the listener sees the encrypted form.
        if (!callChangeListener(saveValue)) {
            return;
        }

        persistString(saveValue);
        notifyChanged();
    }

    /**
     * Any exception from SettingsStatic is caught and an empty string is returned instead.
     */
    private String encryptPassword(String inPassword) {
        String outPassword = "";
        try {
            outPassword = SettingsStatic.encrypt(inPassword);
        } catch (Exception ex) {
        }
        return outPassword;
    }

    /**
     * A failed decryption yields an empty string, so the edit field opens empty.
     */
    private String decryptPassword(String inPassword) {
        String outPassword = "";
        try {
            outPassword = SettingsStatic.decrypt(inPassword);
        } catch (Exception ex) {
        }
        return outPassword;
    }

}
