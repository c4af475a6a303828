/*
 * Holds a latitude and longitude as two public, mutable doubles.
 */
package nl.brabetor.app.dataModel;

public class LocationPointModel {
    public double lat;
    public double lon;

    public LocationPointModel(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
