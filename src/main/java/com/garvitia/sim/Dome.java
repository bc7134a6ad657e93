package com.garvitia.sim;

/**
 * An elliptical uplift centred at (u, v) with semi-axes a and b, rotated by
 * angle, of the given height in metres.
 */
public record Dome(float u, float v, float a, float b, float angle, float metres) {
    /** The lift shape at a point: 1 at the centre, falling to 0 at the ellipse
     *  edge; wraps east-west over width {@code w}. */
    public float lift(double cu, double cv, int w) {
        // Brings dx into [-w/2, w/2], so a dome that straddles the seam lifts both edges.
        double dx = cu - u; dx -= w * Math.rint(dx / w);
        double dy = cv - v;
        double c = Math.cos(angle), s = Math.sin(angle);
        double X = (dx * c + dy * s) / a, Y = (dy * c - dx * s) / b;
        double r2 = X * X + Y * Y;
        // The curve (1 - r²)² meets 0 with zero slope at the edge; halfway out (r² = 0.25) it
        // gives 0.5625.
        return r2 >= 1 ? 0 : (float) ((1 - r2) * (1 - r2));
    }
}
