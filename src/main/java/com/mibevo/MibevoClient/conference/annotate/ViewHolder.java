/*
 * Caches one popup list row's child views so the adapter looks them up once at inflation and
 * reuses them through the row's tag.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	 public View view;
     public TextView txtFileName;
     public ImageButton btnMarkDelete;
     public ImageView imgShareMark;
     public RelativeLayout rootView;
     public String photoPath;

	public ViewHolder() {

	}
}
