/*
 * Suspending shortcut for store.sendOrder with its default argument.
 */
package de.quarerix.kasse

internal suspend fun sendDefaultOrder(store: AppStore) = store.sendOrder()
