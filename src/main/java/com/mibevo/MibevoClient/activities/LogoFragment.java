/*
 * Inflates the details_fragment_clear layout into its container, returning no view when there is
 * no container, and retains the fragment instance across configuration changes.
 */
package com.mibevo.MibevoClient.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibevo.MibevoClient.R;

public class LogoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// no container to attach the view to
			return null;
		}

		return inflater.inflate(R.layout.details_fragment_clear, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
    }
	
}
