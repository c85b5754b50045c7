package app.core;

/**
 * Popup window that shows a DropDownList.
 */
public class ListPopup {
	public DropDownList dropDownList;
}
