/*
 * Immutable bundle of two host URLs and client credentials, with value-based equality so that two
 * configs compare by content.
 */
package app.clinic.model;

import java.util.Objects;

public class ServerConfig {
	public final String apiHostUrl;
	public final String verificationHostUrl;
	public final String clientId;
	public final String clientPassword;

	public ServerConfig(String apiHostUrl, String verificationHostUrl, String clientId, String clientPassword) {
		this.apiHostUrl = apiHostUrl;
		this.verificationHostUrl = verificationHostUrl;
		this.clientId = clientId;
		this.clientPassword = clientPassword;
	}

	/**
	 * The exact-class check keeps subclasses unequal to this class. Because each field of this
	 * object is dereferenced, all four must be non-null for the call to return instead of
	 * throwing.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || ServerConfig.class != o.getClass()) return false;

		ServerConfig that = (ServerConfig) o;

		return apiHostUrl.equals(that.apiHostUrl) && verificationHostUrl.equals(that.verificationHostUrl) && clientId.equals(that.clientId) && clientPassword.equals(that.clientPassword);
	}

	/**
	 * Hashes the same four fields that equals compares, so equal configs always give equal hashes;
	 * Objects.hash accepts null fields.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(apiHostUrl, verificationHostUrl, clientId, clientPassword);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ServerConfig{");
		sb.append("apiHostURL='").append(apiHostUrl).append('\'');
		sb.append(", verificationHostURL='").append(verificationHostUrl).append('\'');
		sb.append(", clientId='").append(clientId).append('\'');
		sb.append(", clientPassword='").append(clientPassword).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
