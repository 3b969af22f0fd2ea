/*
 * Two constants naming the share destinations, with Facebook first and Email second.
 */
package app.data;

// Where a share button sends a screenshot
public enum ShareTarget {
    Facebook, Email
}
