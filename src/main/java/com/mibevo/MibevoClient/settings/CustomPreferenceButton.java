/*
 * Preference whose row carries a button: the constructor reads the title attribute as the button
 * label and the defaultValue attribute as a fully qualified activity class name, and onCreateView
 * wires the button found in the inflated row to start that activity.
 */
package com.mibevo.MibevoClient.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mibevo.MibevoClient.R;

/**
 * This class simply adds a button with specified text and which launches the
 * specified activity on click.
 *
 */
public class CustomPreferenceButton extends Preference {
    final String TAG = "CustomPreferenceEditText";

    String buttonTitle;
    Class buttonClass;
    Context context;

    public CustomPreferenceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        String dialogTitle = null;
        String className = null;

        // Index 0 is title and 1 is defaultValue, in this array's order; here the defaultValue
        // attribute holds a class name, not a stored setting.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.title, android.R.attr.defaultValue });
        dialogTitle = a.getString(0);
        className = a.getString(1);
        a.recycle();

        buttonTitle = dialogTitle;

        Class tmpClass = null;
        // An absent or unknown class name leaves buttonClass null, so the button is still shown
        // but gets no click listener.
        if (className != null) {
            try {
                tmpClass = Class.forName(className);
            } catch (ClassNotFoundException ex) {
                tmpClass = null;
            }
        }
        buttonClass = tmpClass;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // The button is only found when the row layout contains this id; otherwise the row is
        // returned unchanged.
        Button button = (Button) view.findViewById(R.id.custompref_support_button);
        if (button != null) {
            if (buttonTitle != null) {
                button.setText(buttonTitle);
            }
            if (buttonClass != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, buttonClass);
                        context.startActivity(intent);
                    }
                });
            }
        }

        return view;
    }

}
