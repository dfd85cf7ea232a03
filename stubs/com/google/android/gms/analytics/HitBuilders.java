/*
 * Stand-in for Google Analytics' hit builders: each build() gives the hit's fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds each hit as a map keyed by plain names such as "hitType" and "category", unlike Google
 * Analytics, whose builders use parameter keys such as "&t" and "&ec".
 */
public class HitBuilders {

	static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fields = new LinkedHashMap<>();

		HitBuilder(final String hitType) {
			fields.put("hitType", hitType);
		}

		@SuppressWarnings("unchecked")
		T set(final String name, final String value) {
			fields.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(fields);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(final String category) {
			return set("category", category);
		}

		public EventBuilder setAction(final String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(final String label) {
			return set("label", label);
		}

		public EventBuilder setValue(final long value) {
			return set("value", String.valueOf(value));
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(final String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(final boolean fatal) {
			return set("fatal", String.valueOf(fatal));
		}
	}
}
