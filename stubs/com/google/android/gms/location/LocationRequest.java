/*
 * Stand-in for Google Play services' LocationRequest (play-services-location), which is served
 * only as an AAR that Maven cannot put on a class path. MobileProtectLocation uses it only as a
 * type in one pointcut and its advice, so it has no members.
 */
package com.google.android.gms.location;

public class LocationRequest {
}
