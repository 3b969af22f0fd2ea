/*
 * A single method returns the hint, so any view type can offer one.
 */
package widget;

// A parent view that gives its editor the hint text
public interface HintProvider {
    CharSequence getHint();
}
