/*
 * A clickable span that, on tap, asks the held accessibility node to perform the stored action,
 * passing this span's id in a Bundle so the node knows which span was clicked.
 */
package app.core;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickableSpan extends ClickableSpan {

	public final int spanId;
	public final NodeInfoHolder node;
	public final int action;

	public AccessibleClickableSpan(int spanId, NodeInfoHolder node, int action) {
		this.spanId = spanId;
		this.node = node;
		this.action = action;
	}

	@Override
	public final void onClick(View view) {
		Bundle arguments = new Bundle();
		arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
		this.node.info.performAction(this.action, arguments);
	}
}
