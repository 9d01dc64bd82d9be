/*
 * Builds ESC/POS print jobs from order items and sends them straight to network printers. Kitchen
 * tickets route each item to one printer, found through its category with the menu tab as
 * fallback; pickup tickets and provisional receipts go to every printer flagged for them. bonDoc
 * turns a configurable block layout into EscPos lines for the kitchen and pickup paths, while the
 * receipt layout is fixed in code. printItems and printItemsOpen convert cart lines and open
 * positions into the PrintItem shape all print functions take. Each print function returns how
 * many printers EscPos.send reported success for.
 */
package de.quarerix.kasse

// ---- Offline-Bondruck -------------------------------------------------------
// Das Kassen-Gerät druckt Bons selbst über den Netzwerkdrucker.
//
// Es werden nur Drucker mit eingetragener Host-Adresse verwendet; ist keiner
// hinterlegt, wird nichts gedruckt.

/** Drucker, auf dem ein Produkt landet: Kategorie -> Speisekarte -> (nichts). */
fun AppStore.printerIdFor(productId: String): Int? {
    // Linear scan in menu order: the first category containing the product decides, so a product
    // listed twice uses the earlier category. The result is null if the product is absent or
    // neither the category nor its tab has a printer_id.
    for (tab in menu) for (cat in tab.cats) {
        if (cat.products.any { it.id == productId }) {
            return cat.printer_id ?: tab.printer_id
        }
    }
    return null
}

/** Sendet eine Küchen-Order über den Netzwerkdrucker. Liefert die Anzahl
 *  erfolgreich gedruckter Tickets (0 = nichts gedruckt). */
suspend fun AppStore.offlinePrintKitchen(table: String, items: List<PrintItem>, takeaway: Boolean): Int {
    val kitchenPrinters = printerList.filter { it.print_bons && it.host.isNotEmpty() }
    // With duplicate printer ids, associateBy keeps the last printer in the list.
    val byId = kitchenPrinters.associateBy { it.id }
    if (byId.isEmpty()) return 0
    // Positionen den Druckern zuordnen; Produkte ohne Drucker fallen weg.
    val groups = LinkedHashMap<Int, MutableList<PrintItem>>()
    for (it in items) {
        val pid = printerIdFor(it.productId) ?: continue
        // An item whose resolved printer is not a usable kitchen printer (no host or print_bons
        // off) is dropped, not rerouted to another printer.
        byId[pid] ?: continue
        // LinkedHashMap keeps printers in the order their first item appeared, and items keep
        // their input order within each group.
        groups.getOrPut(pid) { mutableListOf() }.add(it)
    }
    var ok = 0
    for ((pid, list) in groups) {
        // The non-null assertion holds because groups only receives ids that passed the byId check
        // above.
        val p = byId[pid]!!
        // The source comes from the table label: "Theke" or a label starting with "Nr. " gives
        // "counter", so "Nr. 12" is counter and "5" is pos.
        val bonSource = if (table == "Theke" || table.startsWith("Nr. ")) "counter" else "pos"
        // orderId 0 makes an "order" block print "Offline erfasst" and suppresses the number in a
        // "meta" block; the staff name falls back to "Kasse".
        val doc = bonDoc(bonLayout, table, takeaway, bonSource, staff?.name ?: "Kasse", 0, p.name, list)
        val bytes = EscPos.build(doc, p.width_chars, p.cut)
        // Der Bon wird so oft hintereinander gesendet, wie Kopien eingestellt sind.
        val data = java.io.ByteArrayOutputStream().let { buf ->
            repeat(maxOf(1, p.bon_copies)) { buf.write(bytes) }; buf.toByteArray()
        }
        // Success is counted per printer, not per copy: three copies sent in one call count once.
        if (EscPos.send(data, p.host, p.port)) ok++
    }
    return ok
}

/** Sendet einen Abholer-Bon über den Netzwerkdrucker. */
suspend fun AppStore.offlinePrintPickup(table: String, items: List<PrintItem>): Int {
    var ok = 0
    // Unlike the kitchen path, there is no per-product routing: every pickup printer gets the full
    // item list.
    for (p in printerList.filter { it.print_pickup && it.host.isNotEmpty() }) {
        val doc = bonDoc(bonLayoutPickup, table, takeaway = true, source = "counter",
            user = "", orderId = 0, printer = p.name, lines = items)
        if (EscPos.send(EscPos.build(doc, p.width_chars, p.cut), p.host, p.port)) ok++
    }
    return ok
}

// ---- Frei gestaltbares Bon-Layout im Client rendern --------------------------
// Unbekannte Blocktypen werden übersprungen.

private fun clampSize(v: Int?): Int = maxOf(1, minOf(3, v ?: 1))

fun AppStore.bonDoc(
    layout: BonLayout,
    tisch: String,
    takeaway: Boolean,
    source: String,
    user: String,
    orderId: Int,
    printer: String,
    lines: List<PrintItem>
): List<EscPos.Line> {
    val doc = mutableListOf<EscPos.Line>()
    val tischL = sessionLabelDe(tisch)
    for (blk in layout.blocks) {
        // Sizes are clamped to 1..3 with null meaning 1, so s=5 prints at 3 and s=0 at 1.
        val size = clampSize(blk.s)
        val bold = blk.b == 1
        // Only the first character of blk.a is used, defaulting to 'l'; "center" becomes 'c'.
        val align = blk.a?.firstOrNull() ?: 'l'
        when (blk.k) {
            "source" -> {
                // Any source other than counter, togo or qr falls back to the pos text.
                val text = when (source) { "counter" -> blk.counter; "togo" -> blk.togo; "qr" -> blk.qr; else -> blk.pos }
                if (!text.isNullOrEmpty()) doc.add(EscPos.Line.Text(text, align, bold, false, size))
            }
            "takeaway" -> if (takeaway && !blk.t.isNullOrEmpty())
                doc.add(EscPos.Line.Text(blk.t, align, bold, false, size))
            "hr" -> doc.add(EscPos.Line.Hr)
            "feed" -> repeat(maxOf(1, minOf(6, blk.n ?: 1))) { doc.add(EscPos.Line.Text("")) }
            "meta" -> {
                val lft = if (blk.time == 1) EscPos.stamp() else ""
                var rgt = if (blk.user == 1) user else ""
                // trim drops the leading space when no user is shown, so an empty user with order
                // 42 yields "#42".
                if (blk.order == 1 && orderId > 0) rgt = (rgt + " #" + orderId).trim()
                // The line is added only if at least one side has text.
                if (lft.isNotEmpty() || rgt.isNotEmpty())
                    doc.add(EscPos.Line.Kv(lft, rgt, bold, false, size))
            }
            "text" -> if (!blk.t.isNullOrEmpty())
                doc.add(EscPos.Line.Text(blk.t, align, bold, false, size))
            "order" -> {
                val orderLine = if (orderId > 0) "Bestellung #$orderId · " + printer else "Offline erfasst · " + printer
                doc.add(EscPos.Line.Text(orderLine, align, bold, false, size))
            }
            "table" -> {
                var t = tischL
                if (blk.up == 1) t = t.uppercase()
                doc.add(EscPos.Line.Text(t, align, bold, false, size))
            }
            "items" -> for (it in lines) {
                var name = it.name
                // The short name replaces the full name only when the block asks for "short" and
                // the item has a non-blank one.
                if (blk.name == "short" && !it.short.isNullOrBlank()) name = it.short
                val extras = it.extras.filter { e -> e.isNotEmpty() }
                if (blk.extras == "inline" && extras.isNotEmpty()) {
                    // Example: qty 2, name "Pizza", extras "Käse" and "Ei" give "2x Pizza +Käse
                    // +Ei".
                    val itemLine = it.qty.toString() + "x " + name + " +" + extras.joinToString(" +")
                    doc.add(EscPos.Line.Text(itemLine, align, bold, false, size))
                } else {
                    doc.add(EscPos.Line.Text(it.qty.toString() + "x " + name, align, bold, false, size))
                    for (e in extras)
                        // Extras on their own lines are always left-aligned and use xb and xs,
                        // independent of the block's own style.
                        doc.add(EscPos.Line.Text("   + " + e, 'l', blk.xb == 1, false, clampSize(blk.xs)))
                }
                if (it.memo.isNotBlank())
                    // Memo lines are bold when cb is unset, since null defaults to 1.
                    doc.add(EscPos.Line.Text("   » " + it.memo, 'l', (blk.cb ?: 1) == 1, false, clampSize(blk.cs)))
            }
        }
    }
    return doc
}

/**
 * Druckt den vorläufigen Beleg über die Netzwerk-Rechnungsdrucker. Er enthält
 * keine TSE-Signatur; Bon-Nr. und Signatur werden nachgetragen.
 *
 * Liefert die Anzahl erfolgreich gedruckter Belege (0 = nichts gedruckt).
 */
suspend fun AppStore.offlinePrintReceipt(
    table: String, items: List<PrintItem>, tip: Double, cash: Boolean,
    discount: Double = 0.0, discountLabel: String = ""
): Int {
    val receiptPrinters = printerList.filter { it.print_receipts && it.host.isNotEmpty() }
    if (receiptPrinters.isEmpty() || items.isEmpty()) return 0

    // Rabatt anteilig auf alle Positionen verteilen.
    val totalRaw = items.sumOf { it.total }
    // Every line is scaled by the same ratio; a 50.00 total with 5.00 discount gives 0.9, so each
    // VAT group loses ten percent.
    val ratio = if (totalRaw > 0 && discount > 0) 1.0 - (discount / totalRaw) else 1.0

    // je MwSt-Satz das Brutto abzueglich seines Rabattanteils
    val byVat = LinkedHashMap<Double, Double>()
    for (it in items) byVat[it.vat] = (byVat[it.vat] ?: 0.0) + it.total * ratio
    val rates = byVat.keys.sortedDescending()
    val letter = LinkedHashMap<Double, String>()
    // Rates are lettered from highest down, so with 19 and 7 present, 19 becomes A and 7 becomes
    // B.
    rates.forEachIndexed { i, r -> letter[r] = ('A' + i).toString() }

    // The tip is added only here; the VAT table below is built from byVat and so covers the
    // discounted goods without the tip.
    val brutto = totalRaw - discount + tip
    var ok = 0
    for (p in receiptPrinters) {
        val doc = mutableListOf<EscPos.Line>()
        doc.add(EscPos.Line.Text(tenant?.name ?: "", 'c', true, true))
        if ((tenant?.address ?: "").isNotEmpty())
            doc.add(EscPos.Line.Text((tenant?.address ?: "").replace("\n", " · "), 'c'))
        if ((tenant?.legal_line ?: "").isNotEmpty())
            doc.add(EscPos.Line.Text(tenant?.legal_line ?: "", 'c'))
        if (p.header_text.isNotEmpty()) doc.add(EscPos.Line.Text(p.header_text, 'c'))
        doc.add(EscPos.Line.Hr)
        doc.add(EscPos.Line.Kv("Vorlaeufiger Beleg", EscPos.stamp()))
        doc.add(EscPos.Line.Kv(sessionLabelDe(table), ""))
        doc.add(EscPos.Line.Text("Offline erfasst - Bon-Nr. und TSE-Signatur werden nachgetragen"))
        doc.add(EscPos.Line.Hr)

        for (it in items) {
            doc.add(EscPos.Line.Kv(it.qty.toString() + "x " + it.name,
                EscPos.eur(it.total) + " " + (letter[it.vat] ?: "")))
            // The unit price line appears only for quantities above one.
            if (it.qty > 1) doc.add(EscPos.Line.Text("     \u00e0 " + EscPos.eur(it.unit)))
            for (e in it.extras) doc.add(EscPos.Line.Text("     + " + e))
            if (it.memo.isNotEmpty()) doc.add(EscPos.Line.Text("     " + it.memo))
        }
        if (discount > 0) {
            doc.add(EscPos.Line.Kv("   " + discountLabel.ifEmpty { "Rabatt" }, "-" + EscPos.eur(discount)))
        }
        if (tip > 0) doc.add(EscPos.Line.Kv("   Trinkgeld", EscPos.eur(tip)))
        doc.add(EscPos.Line.Hr)
        doc.add(EscPos.Line.Kv("SUMME", EscPos.eur(brutto) + " EUR", true, true))
        // The paid amount is always the same as SUMME, including tip.
        doc.add(EscPos.Line.Kv("Gezahlt " + (if (cash) "Bar" else "Karte"), EscPos.eur(brutto) + " EUR"))
        doc.add(EscPos.Line.Hr)

        // MwSt-Übersicht: Netto aus dem Brutto je Satz, auf Cent gerundet.
        doc.add(EscPos.Line.Text(EscPos.cols("", "Netto     MwSt   Brutto", p.width_chars)))
        for (vat in rates) {
            val gross = byVat[vat]!!
            // Net is derived back from gross: 11.90 at 19 percent gives 10.00 net and 1.90 tax,
            // each rounded to cents.
            val net = Math.round(gross / (1 + vat / 100) * 100) / 100.0
            val tax = Math.round((gross - net) * 100) / 100.0
            // Whole rates print without decimals and others with a German comma: 19.0 becomes
            // "19", 5.5 becomes "5,5".
            val rate = if (vat == Math.rint(vat)) vat.toInt().toString() else vat.toString().replace('.', ',')
            doc.add(EscPos.Line.Kv(
                (letter[vat] ?: "") + " = " + rate + " %",
                EscPos.pad(EscPos.eur(net), 8) + EscPos.pad(EscPos.eur(tax), 8) + EscPos.pad(EscPos.eur(gross), 9)
            ))
        }
        doc.add(EscPos.Line.Hr)
        // Kein TSE-Block: die Signatur folgt erst nach dem Nachtrag.
        doc.add(EscPos.Line.Text("*** TSE NICHT VERFUEGBAR ***", 'c', true))
        doc.add(EscPos.Line.Text("Signierter Beleg folgt nach dem Nachtrag", 'c'))
        doc.add(EscPos.Line.Hr)
        doc.add(EscPos.Line.Text(p.footer_text.ifEmpty { "Vielen Dank fuer Ihren Besuch!" }, 'c'))

        // The drawer flag is passed only for cash payments on printers with drawer enabled.
        val bytes = EscPos.build(doc, p.width_chars, p.cut, p.drawer && cash)
        val data = java.io.ByteArrayOutputStream().let { buf ->
            repeat(maxOf(1, p.receipt_copies)) { buf.write(bytes) }; buf.toByteArray()
        }
        if (EscPos.send(data, p.host, p.port)) ok++
    }
    return ok
}


/**
 * Maps cart lines one to one; the takeaway flag only affects the VAT rate, and a missing short
 * name becomes an empty string.
 */
fun AppStore.printItems(lines: List<CartLine>, takeaway: Boolean = false): List<PrintItem> = lines.map {
    PrintItem(
        name = it.product.name, qty = it.qty, unit = it.unit, total = it.total,
        vat = it.product.vatRate(takeaway, it.extras),  // für die Bruttowerte auf dem Offline-Beleg
        memo = it.comment, extras = it.extras.map { e -> e.name }, productId = it.product.id,
        short = it.product.short ?: ""
    )
}

/** Offen-Positionen -> PrintItem. */
fun AppStore.printItemsOpen(items: List<OpenItem>): List<PrintItem> = items.map {
    // Open positions carry no extras; their product id still allows kitchen routing through
    // printerIdFor.
    PrintItem(name = it.name, qty = it.qty, unit = it.unit, total = it.total,
        vat = it.vat, memo = it.memo, extras = emptyList(), productId = it.pid)
}
