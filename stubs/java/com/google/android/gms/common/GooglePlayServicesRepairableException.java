/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException. The stand-ins never
 * throw it; the advertising id client declares it as Play services do.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
