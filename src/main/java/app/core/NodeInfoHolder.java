package app.core;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Holds the accessibility node that clickable spans act on.
 */
public final class NodeInfoHolder {
	public AccessibilityNodeInfo info;
}
