package com.evvivo.beans;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A world as an ARL file (JSON) describes it: id, name, description, thumbnail, the world's url
 * and optionally minSDK, maxSDK and arLink.
 */
public class World {

	static final String ARL_ATTR_ID = "id";
	static final String ARL_ATTR_NAME = "name";
	static final String ARL_ATTR_DESCRIPTION = "description";
	static final String ARL_ATTR_THUMBNAIL = "thumbnail";
	static final String ARL_ATTR_URL = "url";

	private final JSONObject arl;
	private final String worldUrl;

	/**
	 * @param arl        the ARL file
	 * @param originPath location of the ARL file, a relative world url is resolved against it; may be null
	 * @throws JSONException when the ARL names no world url
	 */
	public World(final JSONObject arl, final String originPath) throws JSONException {
		this.arl = arl;
		final String url = arl.getString(ARL_ATTR_URL);
		this.worldUrl = originPath != null ? URI.create(originPath).resolve(url).toString() : url;
	}

	public String getWorldUrl() {
		return worldUrl;
	}

	public String getName() {
		return getAttribute(ARL_ATTR_NAME);
	}

	/**
	 * @return the ARL attribute or null if the ARL does not have it
	 */
	String getAttribute(final String name) {
		return arl.optString(name, null);
	}

	/**
	 * @return the ARL file with the world url made absolute
	 */
	JSONObject toArl() {
		try {
			return new JSONObject(arl.toString()).put(ARL_ATTR_URL, worldUrl);
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
