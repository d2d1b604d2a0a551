// Stand-in for the Discord IPC library (com.jagrosh.discordipc): an activity and the JSON sent for it.
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonObject;

public final class RichPresence {
	private final JsonObject json;

	private RichPresence(JsonObject json) {
		this.json = json;
	}

	public JsonObject toJson() {
		return json.deepCopy();
	}

	public static final class Builder {
		private ActivityType type;
		private String details;
		private String state;
		private Long startTimestamp;
		private String largeImageKey;
		private String largeImageText;

		public Builder setActivityType(ActivityType type) {
			this.type = type;
			return this;
		}

		public Builder setDetails(String details) {
			this.details = details;
			return this;
		}

		public Builder setState(String state) {
			this.state = state;
			return this;
		}

		/** Unix time in seconds. */
		public Builder setStartTimestamp(long epochSeconds) {
			this.startTimestamp = epochSeconds;
			return this;
		}

		public Builder setLargeImageWithTooltip(String key, String text) {
			this.largeImageKey = key;
			this.largeImageText = text;
			return this;
		}

		public RichPresence build() {
			JsonObject json = new JsonObject();
			if (type != null) {
				json.addProperty("type", type.id);
			}
			// Unset fields are left out rather than sent as null.
			if (details != null) {
				json.addProperty("details", details);
			}
			if (state != null) {
				json.addProperty("state", state);
			}
			if (startTimestamp != null) {
				JsonObject timestamps = new JsonObject();
				timestamps.addProperty("start", startTimestamp);
				json.add("timestamps", timestamps);
			}
			if (largeImageKey != null) {
				JsonObject assets = new JsonObject();
				assets.addProperty("large_image", largeImageKey);
				if (largeImageText != null) {
					assets.addProperty("large_text", largeImageText);
				}
				json.add("assets", assets);
			}
			return new RichPresence(json);
		}
	}
}
