// Stand-in for Google Play services' ConnectionResult (play-services-base), the outcome of
// connecting to the Play services app, which this machine lacks. Not the real library: nothing
// here connects, so no result is ever made; the class only names the callback's parameter type.
package com.google.android.gms.common;

public class ConnectionResult {
}
