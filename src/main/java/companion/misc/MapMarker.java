package companion.misc;

/**
 * A round labelled marker at a map position; sizes in px.
 */
public class MapMarker {
  public final double latitude;
  public final double longitude;
  public final float radius;
  public final float strokeWidth;
  public final int strokeColor;
  public final int fillColor;
  public final String text;
  public final int textColor;
  public final int textPadding;

  private MapMarker(Builder b) {
    latitude = b.latitude;
    longitude = b.longitude;
    radius = b.radius;
    strokeWidth = b.strokeWidth;
    strokeColor = b.strokeColor;
    fillColor = b.fillColor;
    text = b.text;
    textColor = b.textColor;
    textPadding = b.textPadding;
  }

  public static class Builder {
    private double latitude;
    private double longitude;
    private float radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private String text;
    private int textColor;
    private int textPadding;

    public Builder setLatitude(double latitude) {
      this.latitude = latitude;
      return this;
    }

    public Builder setLongitude(double longitude) {
      this.longitude = longitude;
      return this;
    }

    public Builder setRadius(float radius) {
      this.radius = radius;
      return this;
    }

    public Builder setStrokeWidth(float strokeWidth) {
      this.strokeWidth = strokeWidth;
      return this;
    }

    public Builder setStrokeColor(int strokeColor) {
      this.strokeColor = strokeColor;
      return this;
    }

    public Builder setFillColor(int fillColor) {
      this.fillColor = fillColor;
      return this;
    }

    public Builder setText(String text) {
      this.text = text;
      return this;
    }

    public Builder setTextColor(int textColor) {
      this.textColor = textColor;
      return this;
    }

    public Builder setTextPadding(int textPadding) {
      this.textPadding = textPadding;
      return this;
    }

    public MapMarker build() {
      return new MapMarker(this);
    }
  }
}
