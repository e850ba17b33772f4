// Stand-in for AppsFlyer's attribution callback type (com.appsflyer:af-android-sdk); the app passes none.
package com.appsflyer;

/**
 * Has none of the library's attribution callbacks.
 */
public interface AppsFlyerConversionListener {
}
