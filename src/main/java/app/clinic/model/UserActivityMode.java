/*
 * Marks a span of time as sleep or exercise, with equality and hashing based on both the type and
 * the Joda-Time interval.
 */
package app.clinic.model;

import java.util.Objects;

import org.joda.time.Interval;

public class UserActivityMode {
	public final ActivityType type;
	public Interval interval;

	public UserActivityMode(ActivityType type, Interval interval) {
		this.type = type;
		this.interval = interval;
	}

	/**
	 * The instanceof test also rejects null, so no separate null check is needed. Because interval
	 * is mutable, changing it after the object goes into a hash set changes its hash.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserActivityMode)) return false;
		final UserActivityMode that = (UserActivityMode) o;

		return type == that.type && interval.equals(that.interval);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, interval);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UserActivityMode{");
		sb.append("type=").append(type);
		sb.append(", interval=").append(interval);
		sb.append('}');
		return sb.toString();
	}

	public enum ActivityType {
		SLEEP,
		EXERCISE
	}
}
