/**
 * Holds three package-visible Vector2 points, null until assigned.
 */
public final class PointTriple {
    Vector2 pointA;
    Vector2 pointB;
    Vector2 pointC;
}
