/*
 * Each subclass is one dialog state; Method, Split and Guest carry nothing, while SumUp, Thanks,
 * Done and Instant carry data.
 */
package de.quarerix.kasse

/**
 * Ablauf der Bezahldialoge.
 */
sealed class PayStep {
    object Method : PayStep()
    object Split : PayStep()
    /**
     * Carries the ctid together with the amount as a Double.
     */
    data class SumUp(val ctid: String, val amount: Double) : PayStep()
    data class Thanks(val r: PayResponse) : PayStep()
    data class Done(val r: PayResponse) : PayStep()
    object Guest : PayStep()
    data class Instant(val r: PayResponse) : PayStep()
}
