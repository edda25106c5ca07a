// Stand-in for the MiviVia SDK: a geo-location (the stand-in never has one to give).
package io.miviVia.common;

public class GeoLocation {
}
