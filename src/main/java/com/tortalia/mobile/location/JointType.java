package com.tortalia.mobile.location;

/**
 * Defines different type of joints between two segments of a polyline. The joint applies on each
 * vertex of a polyline (except start and end vertex).
 *
 */
public class JointType {
    /** Default type. It'll be DEFAULT (regular angular miter joint) for regular strokes. */
    public static final int DEFAULT = 0;

    /** Bevel joint, cuts off the miter at half the miter distance. */
    public static final int BEVEL = 1;

    /** Round joint, draws an arc between the two adjacent edges. */
    public static final int ROUND = 2;
}
