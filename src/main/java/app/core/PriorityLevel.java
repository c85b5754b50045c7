/*
 * Three levels whose ordinals follow declaration order: DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
package app.core;

public enum PriorityLevel {
    DEFAULT,
    VERY_LOW,
    HIGHEST;

    PriorityLevel() {
    }
}
