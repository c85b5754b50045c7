/*
 * Each array lists attribute ids in ascending numeric order. A TypedArray from
 * obtainStyledAttributes is indexed by position in the array, so inserting or reordering entries
 * shifts every index that callers use.
 */
package app.core;

// Attribute id arrays passed to obtainStyledAttributes
public abstract class StyleableAttrs {
    public static final int[] colorStateListItem = {16843173, 16843551, 16844359, 2130968622, 2130969177};
    public static final int[] fontFamily = {2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080};
    public static final int[] fontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969071, 2130969081, 2130969082, 2130969083, 2130969761};
    public static final int[] gradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] gradientColorItem = {16843173, 16844052};
}
