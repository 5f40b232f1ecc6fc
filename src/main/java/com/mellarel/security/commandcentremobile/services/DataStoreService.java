package com.mellarel.security.commandcentremobile.services;

import java.util.HashMap;
import java.util.Map;

// The DataStoreService is used for storing in-memory data for viewing and retrieval across different activities.
// The idea being that the data is set with a key from one activity, and retrieved with the same key in another, different activity.
// This serves as a method of transporting data that is not easy to serialize/parcel/encode in some other form.
// It is a key/value store where only one value can be set against one key at a time.
public class DataStoreService {

    /**
     * Created eagerly and shared by every caller, so all activities read and write one map and one
     * key namespace.
     */
    private static final DataStoreService sInstance = new DataStoreService();

    /**
     * A HashMap accepts null values, and get returns null both for a missing key and for a stored
     * null, so callers cannot tell the two apart.
     */
    private final Map<String, Object> mStoredObjects = new HashMap<>();

    // Storage keys available from across the app
    static public final String SELECTED_STATUSABLE_DATA_STORE_KEY = "DataStoreService.SELECTED_STATUSABLE_DATA_STORE_KEY";
    static public final String SELECTED_CARDHOLDER_DATA_STORE_KEY = "DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY";
    static public final String SELECTED_READER_DATA_KEY = "DataStoreService.SELECTED_READER_DATA_KEY";
    static public final String MASTER_ALARM_FILTER_DATA_STORE_KEY = "DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY";
    static public final String CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY = "DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY";
    static public final String UNLOCK_SESSION_KEY = "DataStoreService.UNLOCK_SESSION_KEY";
    static public final String UNLOCK_CALLBACK_KEY = "DataStoreService.UNLOCK_CALLBACK_KEY";
    static public final String CARDHOLDER_DETAILS_DISPLAY_MODE_KEY = "DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY";
    static public final String CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY = "DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY";
    static public final String READER_BLUETOOTH_ENABLED_KEY = "DataStoreService.READER_BLUETOOTH_ENABLED_KEY";
    static public final String READER_EDITABLE_PROPERTIES_DATA_KEY = "DataStoreService.READER_EDITABLE_PROPERTIES_DATA_KEY";
    static public final String READER_EDIT_LINK_DATA_KEY = "DataStoreService.READER_EDIT_LINK_DATA_KEY";
    static public final String READER_SHOW_SITE_DEFAULT_KEY = "DataStoreService.READER_SHOW_SITE_DEFAULT_KEY";
    static public final String OPERATOR_ZONE_DATA_STORE_KEY = "DataStoreService.OPERATOR_ZONE_DATA_STORE_KEY";

    // IntentStorage keys used only for conveying data between specific activities
    static public final String SELECTED_FILTER_TAB_KEY = "DataStoreService.SELECTED_FILTER_TAB_KEY";

    /**
     * Private so that getInstance is the only way to reach the store.
     */
    private DataStoreService() {
    }

    public static DataStoreService getInstance() {
        return sInstance;
    }

    /**
     * Replaces any earlier value under the same key, so only the latest value set against a key
     * can be read back.
     */
    public void put(
            final String key,
            final Object value
    ) {
        mStoredObjects.put(key, value);
    }

    public Object get(final String key) {
        return mStoredObjects.get(key);
    }

    /**
     * Removes every key at once, including values other activities may still expect to read.
     */
    public void clear() {
        mStoredObjects.clear();
    }
}
