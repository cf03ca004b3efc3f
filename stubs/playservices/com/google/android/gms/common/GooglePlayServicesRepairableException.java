// Stand-in for Google Play services' exception of that name (Play services is not on Maven
// Central). A plain checked exception; the stand-in AdvertisingIdClient never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
