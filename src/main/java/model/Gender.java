/*
 * Declaration order fixes the ordinals: Female 0, Male 1, NotDefined 2.
 */
package model;

// Gender code 0, 1, other as the meter reports it
public enum Gender {
    Female, Male, NotDefined
}
