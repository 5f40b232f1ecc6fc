/*
 * Describes one searchable item type: its identifier, display name, the item class its results
 * belong to, a search link, a divisions link and a remembered search. One constructor builds it
 * from a server response and a Context, resolving the name and class from the identifier. The
 * other rebuilds it from the object that toJson writes, which is how it travels as an intent
 * string between the search screen and the screens it opens. Both use the same keys, so a round
 * trip keeps every field.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.services.SearchService;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemSearchMetadata implements Comparable<ItemSearchMetadata> {

	private static final Logger LOG = LoggerFactory.getLogger(ItemSearchMetadata.class);

	private final String mIdentifier;
	private final String mName;
	private final Class mItemClass;
	private final Link mHref;
	private final Link mDivisionsHref;
	private final UserSearchInfo mLastSearch;

	/**
	 * Expects json to hold a link object under the identifier key and another under "divisions".
	 * Example: "doors" gives the doors title, Door.class and the link at json key "doors". An
	 * unknown identifier throws FatalError before any JSON is read.
	 */
	public ItemSearchMetadata(Context context, String identifier, JSONObject json) {

		String itemSearchName = itemSearchNameForIdentifier(identifier, context);

		if (itemSearchName == null) {
			FatalError error = new FatalError(String.format("Can't lookup display name for search type %s", identifier));
			throw error;
		}

		try {
			mIdentifier = identifier;
			mName = itemSearchName;
			mItemClass = itemClassForIdentifier(identifier);
			mHref = new Link(json.getJSONObject(identifier));
			mDivisionsHref = new Link(json.getJSONObject("divisions"));
			// The remembered search starts empty here; only the JSON constructor restores a stored
			// one.
			mLastSearch = new UserSearchInfo();

		} catch (JSONException e) {
			LOG.error("Error constructing itemSearchMetadata", e);
			FatalError error = new FatalError("Error constructing itemSearchMetadata", e);
			throw error;
		}
	}

	/**
	 * Every key is required and lastSearch must be an object, so a missing key or an itemClass
	 * that Class.forName cannot load throws FatalError.
	 */
	public ItemSearchMetadata(JSONObject json) {
		try {
			mIdentifier = json.getString("identifier");
			mName = json.getString("name");
			mItemClass = Class.forName(json.getString("itemClass"));
			mHref = new Link(json.getString("href"));
			mDivisionsHref = new Link(json.getString("divisions"));
			mLastSearch = new UserSearchInfo(json.getJSONObject("lastSearch"));
		} catch (JSONException | ClassNotFoundException e) {
			LOG.error(e.getMessage(), e);
			throw new FatalError("Error reconstructing itemSearchMetadata from json", e);
		}
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("identifier", mIdentifier);
			json.put("name", mName);
			json.put("itemClass", mItemClass.getName());
			json.put("href", mHref.toString());
			json.put("divisions", mDivisionsHref.toString());
			json.put("lastSearch", mLastSearch.toJson());
			return json;
		} catch (JSONException e) {
			LOG.error(e.getMessage(), e);
			// An empty object here would be rejected by the JSON constructor, because it requires
			// every key.
			return new JSONObject();
		}
	}

	/**
	 * Identifiers with no class of their own, such as "alarmZones" or "macros", fall through to
	 * FTItem.class.
	 */
	public Class itemClassForIdentifier(String identifier){

		if(identifier.compareTo("accessZones") == 0){
			return AccessZone.class;
		}
		else if(identifier.compareTo("doors") == 0){
			return Door.class;
		}
		else if(identifier.compareTo("readers") == 0){
			return Reader.class;
		}
		else if(identifier.compareTo("tagboards") == 0) {
			return Tagboard.class;
		}
		return FTItem.class;
	}

	public String description() {
		return String.format("<GGLItemSearch=%s mHref=%s>", mIdentifier, mHref);
	}

	// Returns null for unknown identifiers
	private static String itemSearchNameForIdentifier(String identifier, Context context) {
		switch (identifier) {
			case "accessZones":
				return context.getString(R.string.title_access_zones);
			case "alarmZones":
				return context.getString(R.string.title_alarm_zones);
			case "doors":
				return context.getString(R.string.title_doors);
			case "readers":
				return context.getString(R.string.title_readers);
			case "fenceZones":
				return context.getString(R.string.title_fence_zones);
			case "macros":
				return context.getString(R.string.title_macros);
			case "tagboards":
				return context.getString(R.string.title_evacuation);
		}
		LOG.error("Error constructing itemSearchMetadata - itemSearchNameForIdentifier: {}", identifier);
		return null;
	}

	@Override
	public int compareTo(ItemSearchMetadata comparison) {
		return mIdentifier.compareTo(comparison.mIdentifier);
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public Class getItemClass() {
		return mItemClass;
	}

	public Link getHref() {
		return mHref;
	}

	public Link getDivisionsHref() {
		// Returns the result of the SearchService helper instead of the stored link, while toJson
		// still writes the stored mDivisionsHref.
		return SearchService.Companion.appendTop100ToQuery(mDivisionsHref);
	}

	public UserSearchInfo getLastSearch() {
		return mLastSearch;
	}

	/**
	 * Looks the title up again from the identifier instead of returning mName, and gives null for
	 * an identifier the lookup does not know.
	 */
	public String getName(Context context) {
		return itemSearchNameForIdentifier(mIdentifier, context);
	}
}
