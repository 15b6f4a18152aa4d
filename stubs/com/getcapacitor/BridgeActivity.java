// Stand-in for Capacitor's BridgeActivity, the WebView host of the app's web part.
// Capacitor's Android core is not served on Maven Central; this lets MainActivity run as a plain Activity.
package com.getcapacitor;

import android.app.Activity;

/**
 * The body is empty, so unlike Capacitor's class, no WebView bridge is created.
 */
public class BridgeActivity extends Activity {
}
