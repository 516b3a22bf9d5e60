/*
 * An answer runs on the main looper after the caller returns, whatever thread called answer, and
 * cancelAnswers drops every answer still pending for this view.
 */
package standin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Base of the ad network SDK stand-ins (the networks' SDKs and servers can't be had here): a view
 * that shows one line of text naming its network and the id it was given, and answers a load,
 * posted to the main looper, with a fill when it was given an id and a failure when the id is empty.
 */
public abstract class StandInAdView extends FrameLayout {
	private final String network;
	private final TextView line;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected StandInAdView(Context context, AttributeSet attrs, String network) {
		super(context, attrs);
		this.network = network;
		line = new TextView(context);
		line.setTextColor(Color.WHITE);
		line.setText(network);
		setBackgroundColor(0xFF37474F);
		addView(line);
	}

	/** Shows the network's name and the id. */
	protected void showId(String id) {
		line.setText(network + ": " + id);
	}

	/** Posts fill when id is not empty, else failure. */
	protected void answer(String id, Runnable fill, Runnable failure) {
		handler.post(id == null || id.isEmpty() ? failure : fill);
	}

	/** Drops the answers not yet given. */
	protected void cancelAnswers() {
		handler.removeCallbacksAndMessages(null);
	}
}
