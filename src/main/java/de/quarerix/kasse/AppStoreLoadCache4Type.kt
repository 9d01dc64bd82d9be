package de.quarerix.kasse

import com.google.gson.reflect.TypeToken

/**
 * Gson needs this subclass to keep the generic List<StaffListItem> type at runtime for
 * deserializing.
 */
class AppStoreLoadCache4Type : TypeToken<List<StaffListItem>>()
