/*
 * Plain data for one world's name, display name and icon.
 */
package eu.callatec.atlas.model;

public record SquaremapWorldInfo(String name, String displayName, String icon) {
}
