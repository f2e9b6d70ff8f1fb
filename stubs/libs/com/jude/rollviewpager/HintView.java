/*
 * Stand-in for com.jude.rollviewpager.HintView (the library is not served by Maven Central): the
 * type of a RollPagerView's page hint. The app sets none and draws its own page control through
 * RollPagerView.HintViewDelegate, so it has no members here.
 */
package com.jude.rollviewpager;

public interface HintView {
}
