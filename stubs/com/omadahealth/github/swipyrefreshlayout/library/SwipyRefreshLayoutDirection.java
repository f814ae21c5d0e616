/*
 * Stand-in for com.github.omadahealth:swipyrefreshlayout (JitPack only): the side a refresh was
 * pulled from.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
