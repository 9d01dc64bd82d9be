package de.quarerix.kasse

suspend fun AppStore.reach1(wasDown: Boolean, on: Boolean) {
    // Server state is updated before the outbox replay runs.
    onServerState(wasDown)
    if (on) replayOutbox()
}
