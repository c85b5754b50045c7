/*
 * Combines BaseContract and DescribedSource into one type, adding no members.
 */
package app.core;

public interface MergedContract extends BaseContract, DescribedSource {}
