package com.evvivo.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A favorite world, stored as its ARL file (JSON) with the world url made absolute.
 */
public class Favorite {

	private final World world;

	/**
	 * @param json a string of {@link #toJsonString()}
	 */
	public Favorite(final String json) throws JSONException {
		this(new World(new JSONObject(json), null));
	}

	public Favorite(final World world) {
		this.world = world;
	}

	/**
	 * The same world always gives the same string, so it can be compared with stored favorites.
	 */
	public String toJsonString() {
		return world.toArl().toString();
	}

	public String getId() {
		return world.getAttribute(World.ARL_ATTR_ID);
	}

	public String getTitle() {
		return world.getName();
	}

	public String getDescription() {
		return world.getAttribute(World.ARL_ATTR_DESCRIPTION);
	}

	public String getThumbnail() {
		return world.getAttribute(World.ARL_ATTR_THUMBNAIL);
	}

	public World getWorld() {
		return world;
	}
}
