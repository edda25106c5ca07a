// Stand-in for the MiviVia SDK: a geo-location (the stand-in never has one to give).
package io.miviVia.common;

public class GeoLocation {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "GeoLocation[latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
