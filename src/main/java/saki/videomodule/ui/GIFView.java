/*
 * An empty View subclass whose constructor only passes its context to View.
 */
package saki.videomodule.ui;

import android.content.Context;
import android.view.View;

public class GIFView extends View {
	public GIFView(Context context) {
		super(context);
	}
}
