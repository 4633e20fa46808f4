package companion.misc;

/** The weather server's reverse-geocoder answer: {"city": .., "sublocality": ..}. */
public class GeoResponse {
    public String city;
    public String sublocality;

    @Override
    public String toString() {
        return "GeoResponse{city=" + city + ", sublocality=" + sublocality + "}";
    }
}
