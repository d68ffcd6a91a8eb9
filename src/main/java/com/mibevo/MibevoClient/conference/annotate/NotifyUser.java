/*
 * Shows custom-styled toasts inflated from layout resources, either with one text or with two
 * texts around an image slot, and placed according to one of the four type constants at the
 * bottom. Both builders store their toast in the shared static field, so cancelToast can dismiss
 * whichever was built last. debugToast makes a separate plain short toast that is not kept.
 * notifyFileSaved works on a frame and text view supplied by the caller instead of a toast.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevo.MibevoClient.R;

public class NotifyUser {
  /**
   * Last toast built by toast or toastWithPicture. It is static, so it is shared by all callers
   * and instances and read by cancelToast.
   */
  private static Toast toast;

  @SuppressLint("ResourceAsColor")
  public static void toast(int type, Context context, String text) {

    // Inflate the layout for popup
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.conference_annotate_toast_info, null);
    RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.toastLayout);

    // makeText supplies a toast with the text, but its default view is replaced below by the
    // inflated layout, which is why the message is also set on toastMessage.
    toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

    toast.setView(layout);
    toast.setDuration(Toast.LENGTH_LONG);
    TextView textView = (TextView) view.findViewById(R.id.toastMessage);
    textView.setText(text);
    // Only TOAST_TOP_RECT and TOAST_CENTER_RECT reach show(). Both apply the popup background and
    // a 50 pixel vertical offset, measured from the top edge for TOP and from the middle for
    // CENTER; the other two types return with the toast configured but not shown.
    switch (type) {
      case TOAST_BOTTOM_TOOLTIP:
        break;
      case TOAST_TOP_RECT:
        toast.setGravity(Gravity.TOP, 0, 50);
        layout.setBackgroundResource(R.drawable.toast_popup);
        toast.show();
        break;
      case TOAST_MIDDLE_SQUAR:
        break;
      case TOAST_CENTER_RECT:
        toast.setGravity(Gravity.CENTER, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        layout.setBackgroundResource(R.drawable.toast_popup);
        toast.show();
        break;
    }
  }

  public static void toastWithPicture(
      int type, Context context, String beforePicText, String afterPicText, int id) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.conference_annotate_toast_info_with_picture, null);

    LinearLayout layout = (LinearLayout) view.findViewById(R.id.toastLayoutWithPic);
    // This works on the Toast last created by toast(...), or creates one if none exists yet.
    if (toast == null) toast = new Toast(context);
    toast.setView(layout);
    toast.setDuration(Toast.LENGTH_LONG);
    TextView textView = (TextView) view.findViewById(R.id.firstToastMessageWithPic);
    textView.setText(beforePicText + " ");
    TextView txtTwo = (TextView) view.findViewById(R.id.secondToastMessageWithPic);
    txtTwo.setText(" " + afterPicText);
    // Same placement rules as in toast: only the TOP_RECT and CENTER_RECT types show the toast.
    switch (type) {
      case TOAST_BOTTOM_TOOLTIP:
        break;
      case TOAST_TOP_RECT:
        toast.setGravity(Gravity.TOP, 0, 50);
        layout.setBackgroundResource(R.drawable.toast_popup);
        toast.show();
        break;
      case TOAST_MIDDLE_SQUAR:
        break;
      case TOAST_CENTER_RECT:
        toast.setGravity(Gravity.CENTER, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        layout.setBackgroundResource(R.drawable.toast_popup);
        toast.show();
        break;
    }
  }

  /**
   * Cancels only the stored static toast, so a toast from debugToast is not affected.
   */
  public void cancelToast() {
    if (toast != null) toast.cancel();
  }

  public void notifyFileSaved(Context context, RelativeLayout toastFrame, TextView savedTextView,
      String message) {

    savedTextView.setText(message);
    toastFrame.setVisibility(View.VISIBLE);

    Animation fadeOut =
        (Animation) AnimationUtils.loadAnimation(context, R.anim.fadeout);
    toastFrame.startAnimation(fadeOut);

    toastFrame.setVisibility(View.INVISIBLE);
  }

  public static void debugToast(Context context, String message) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.TOP, 0, 50);
    toast.show();
  }

  public static final int TOAST_BOTTOM_TOOLTIP = 0;

  public static final int TOAST_TOP_RECT = 1;

  public static final int TOAST_MIDDLE_SQUAR = 2;

  public static final int TOAST_CENTER_RECT = 3;
}
