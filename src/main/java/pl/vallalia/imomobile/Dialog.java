package pl.vallalia.imomobile;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Klasa do wyświetlania informacji o załadowaniu danych
 */
public class Dialog {
  public android.app.Dialog loadingdialog;

  private final Handler handler;

  /**
   * Builds one dialog that cannot be cancelled. show and hide post to a Handler bound to the
   * constructing thread's Looper, so this must be built on a Looper thread, normally the main one.
   */
  public Dialog(Context context) {
    loadingdialog = new android.app.Dialog(context);
    loadingdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    loadingdialog.setCancelable(false);
    loadingdialog.setContentView(R.layout.custom_loading_layout);
    ImageView imageView = loadingdialog.findViewById(R.id.custom_loading_imageView);
    if (!isTablet(context)) {
      // Phones get a fixed 90x90 pixel image. Tablets keep the size from the layout.
      imageView.getLayoutParams().width = 90;
      imageView.getLayoutParams().height = 90;
    }
    Glide
        .with(context)
        .load(R.drawable.loading)
        .into(imageView);

    this.handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // "m1" shows and "m2" hides the dialog; any other text, from setMessage, is shown in it.
        // msg.obj must not be null.
        if (msg.obj.equals("m1")) {
          loadingdialog.show();
        } else if (msg.obj.equals("m2")) {
          // dismiss only: hide() would leave the reused window view GONE for the next show().
          loadingdialog.dismiss();
        } else {
          ((TextView) loadingdialog.findViewById(R.id.custom_loading_message)).setText(msg.obj.toString());
        }
      }
    };
  }

  public void show() {
    Message msg = new Message();
    msg.obj = "m1";
    handler.sendMessage(msg);
  }

  public void hide() {
    Message msg = new Message();
    msg.obj = "m2";
    handler.sendMessage(msg);
  }

  public void setMessage(String message) {
    Message msg = new Message();
    msg.obj = message;
    handler.sendMessage(msg);
  }

  public static boolean isTablet(Context context) {
    // True for both the large and the xlarge screen size buckets.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
