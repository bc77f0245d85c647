/*
 * Pairs a country's image and label resource ids with the ServerConfig used for that country.
 */
package app.clinic.model;

public class ServerCountry {
	public final String countryName;
	public final int imageResourceId;
	public final int labelResourceId;
	public final ServerConfig serverConfig;

	public ServerCountry(String countryName, int imageResourceId, int labelResourceId, ServerConfig serverConfig) {
		this.countryName = countryName;
		this.imageResourceId = imageResourceId;
		this.labelResourceId = labelResourceId;
		this.serverConfig = serverConfig;
	}

	/**
	 * The output leaves out countryName and embeds the ServerConfig's own toString text.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ServerCountry{");
		sb.append("imageResourceId=").append(imageResourceId);
		sb.append(", labelResourceId=").append(labelResourceId);
		sb.append(", serverConfig=").append(serverConfig);
		sb.append('}');
		return sb.toString();
	}
}
