/*
 * Stand-in: the base of the ad network stand-ins in stubs/ (AdMob, Amazon, MoPub, Smaato), a
 * placeholder banner in place of a real ad. Not the networks' code.
 */
package placeholder.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A plain coloured strip with the network's name. A load succeeds while the device is connected
 * and fails otherwise, as a real ad request would; the result comes on the main thread.
 */
public class PlaceholderBanner extends TextView {

    public interface LoadListener {
        void onLoaded(boolean success);
    }

    public PlaceholderBanner(Context context, String network, int color) {
        super(context);
        setText("Ad · " + network);
        setTextColor(Color.WHITE);
        setBackgroundColor(color);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setVisibility(INVISIBLE);
    }

    public void load(final LoadListener listener) {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        final boolean connected = info != null && info.isConnected();
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(connected ? VISIBLE : INVISIBLE);
                if (listener != null) {
                    listener.onLoaded(connected);
                }
            }
        });
    }
}
