/*
 * Empty public class with no members; TrackingService declares its own nested Tracking timer task.
 */
package com.ixnora.location;

public class Tracking {
}
