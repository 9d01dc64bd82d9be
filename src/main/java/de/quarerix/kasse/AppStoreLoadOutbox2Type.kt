package de.quarerix.kasse

import com.google.gson.reflect.TypeToken

/**
 * Subclass keeps the generic List<OutboxEntry> type at runtime so Gson can deserialize it.
 */
class AppStoreLoadOutbox2Type : TypeToken<List<OutboxEntry>>()
