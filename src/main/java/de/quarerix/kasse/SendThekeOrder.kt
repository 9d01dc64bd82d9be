/*
 * Suspending shortcut calling store.sendOrder with AppStore.COUNTER as argument.
 */
package de.quarerix.kasse

internal suspend fun sendThekeOrder(store: AppStore) = store.sendOrder(AppStore.COUNTER)
