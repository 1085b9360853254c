/**
 * Package-visible holder of integer bounds, scale and offset values, two ColorVector edges and two
 * Ray points that start as new empty objects.
 */
public final class ScaleRegion {
    int left;
    int top;
    int right;
    int bottom;
    double scaleX;
    double scaleY;
    double offsetX;
    double offsetY;
    public ColorVector startEdge;
    public ColorVector endEdge;
    Ray startPoint = new Ray();
    Ray endPoint = new Ray();

    ScaleRegion() {}
}
