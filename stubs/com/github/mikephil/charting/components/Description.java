// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.components;

/** The chart's description; the app only switches it off. */
public class Description extends ComponentBase {
}
