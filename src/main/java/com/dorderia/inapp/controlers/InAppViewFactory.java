/*
 * Turns an In-App Message into a view by choosing, from the message's layout type, one of six
 * layout classes and its matching XML resource, inflating that resource and letting the layout
 * class fill it. Errors never reach the caller: they end in null or in whatever view was inflated
 * so far.
 */
package com.dorderia.inapp.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.layout.InAppLayout1;
import com.dorderia.inapp.layout.InAppLayout2;
import com.dorderia.inapp.layout.InAppLayout3;
import com.dorderia.inapp.layout.InAppLayout4;
import com.dorderia.inapp.layout.InAppLayout5;
import com.dorderia.inapp.layout.InAppLayout6;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.utils.SdkUtils;

/**
 * Inflates the layout of an In-App Message and fills it with the message's data.
 */
public final class InAppViewFactory {

	/**
	 * Each constant maps to exactly one layout class and one R.layout resource in createView; a
	 * new constant without a matching case leaves the result null.
	 */
	public enum LayoutType {
		LAYOUT_1, LAYOUT_2, LAYOUT_3, LAYOUT_4, LAYOUT_5, LAYOUT_6
	}

	public static View createView(final Context context, final LayoutInflater inflater, final InAppDialogFragment dialog, final InAppMessage message) {

		View view = null;
		// Checked before the try, so a null context returns null without logging.
		if (null == context) {
			return view;
		}

		try {
			// A null message or a null layout type throws inside the try, so the result is null.
			switch (message.getLayoutType()) {
				case LAYOUT_1:
					final InAppLayout1 layout1 = new InAppLayout1(context, dialog, message);
					// Inflated with a null root, so the view comes back with no parent.
					view = inflater.inflate(R.layout.layout1, null);
					// The view is assigned before populate runs, so if populate throws, the partly
					// filled view is still returned.
					layout1.populate(view);
					break;
				case LAYOUT_2:
					final InAppLayout2 layout2 = new InAppLayout2(context, dialog, message);
					view = inflater.inflate(R.layout.layout2, null);
					layout2.populate(view);
					break;
				case LAYOUT_3:
					final InAppLayout3 layout3 = new InAppLayout3(context, dialog, message);
					view = inflater.inflate(R.layout.layout3, null);
					layout3.populate(view);
					break;
				case LAYOUT_4:
					final InAppLayout4 layout4 = new InAppLayout4(context, dialog, message);
					view = inflater.inflate(R.layout.layout4, null);
					layout4.populate(view);
					break;
				case LAYOUT_5:
					final InAppLayout5 layout5 = new InAppLayout5(context, dialog, message);
					view = inflater.inflate(R.layout.layout5, null);
					layout5.populate(view);
					break;
				case LAYOUT_6:
					final InAppLayout6 layout6 = new InAppLayout6(context, dialog, message);
					view = inflater.inflate(R.layout.layout6, null);
					layout6.populate(view);
					break;
			}
		} catch (final Exception e) {
			// Only the exception's message is logged, at debug level, and that message may be
			// null.
			SdkUtils.logDebug(e.getMessage());
		}
		return view;
	}
}
