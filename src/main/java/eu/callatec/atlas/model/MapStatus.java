/*
 * Per-key error, stale and loading flags; empty() returns three immutable empty maps.
 */
package eu.callatec.atlas.model;

import java.util.Collections;
import java.util.Map;

public record MapStatus(Map<String, String> errorFlags, Map<String, Boolean> staleFlags, Map<String, Boolean> loadingFlags) {
	public static MapStatus empty() {
		return new MapStatus(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
	}
}
