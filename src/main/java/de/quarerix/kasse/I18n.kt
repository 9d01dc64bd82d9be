/*
 * Keeps the UI language as one Compose-observable code and turns German source strings into the
 * active language. I18n.init loads the stored choice from the "tl_prefs" preferences, and I18n.set
 * changes it and writes it back, so both must use the same file name and "lang" key. L uses the
 * exact German text as a key and looks it up in the private EN map only when the code is "en".
 * Otherwise it keeps the German text, and in both cases it then fills {0}, {1} and so on from its
 * arguments. LL instead picks between two texts given inline, and until init runs every lookup
 * yields German.
 */
package de.quarerix.kasse

// Schlanke Übersetzungsschicht. Deutsch ist die Ausgangssprache: der Text im
// Code ist der Schlüssel. Englisch liegt in [EN]; fehlt ein Eintrag, bleibt
// Deutsch stehen.

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Aktive UI-Sprache ("de" oder "en"); Compose-State, damit L() bei einem Wechsel neu zeichnet.
 *  Die Wahl bleibt in tl_prefs gespeichert. */
object I18n {
    /**
     * Holds the language code that L and LL compare against. Only the exact value "en" switches to
     * English, so "de", an unknown code such as "fr", or a differently cased "EN" all give German.
     * The value lives in mutableStateOf, so a composable that calls L or LL while composing reads
     * this state and is recomposed when it changes. Switching language therefore redraws visible
     * text without restarting the screen. Text built once and kept in a variable outside
     * composition keeps the language it was built in.
     */
    var lang by mutableStateOf("de")
        /**
         * The private setter limits writes to init and set inside this object, so code elsewhere
         * can only read the code and can change it only through those two functions.
         */
        private set

    /**
     * Loads the remembered language into the state. If this runs after the first composition, the
     * UI first draws in German and then recomposes once the stored value is assigned. Calling it
     * again re-reads the same key, so it yields whatever set last stored. If nothing was ever
     * stored, the current code is kept, so a fresh install stays on the "de" default.
     */
    fun init(ctx: Context) {
        // getString returns null when "lang" has never been written, and the elvis operator then
        // keeps the current value instead of overwriting it. Example: on first launch the read
        // gives null and lang stays "de". After set(ctx, "en") in an earlier session, "en" is read
        // back and L starts returning English. The stored text is not checked, so whatever set
        // wrote is restored as is.
        lang = ctx.getSharedPreferences("tl_prefs", Context.MODE_PRIVATE).getString("lang", null) ?: lang
    }

    /**
     * Switches the language and remembers it for later starts. The code is not validated, so any
     * string is accepted and stored, and later only "en" selects English. Example: set(ctx, "en")
     * makes L("Abbrechen") return "Cancel", and set(ctx, "de") makes it return "Abbrechen" again.
     */
    fun set(ctx: Context, code: String) {
        // The state is assigned before the preferences write, so readers of lang recompose right
        // away and do not wait for storage.
        lang = code
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without returning a result. A later init in the same process therefore already reads the
        // new code.
        ctx.getSharedPreferences("tl_prefs", Context.MODE_PRIVATE).edit().putString("lang", code).apply()
    }
}

/** L("…") — gibt die Übersetzung für den deutschen Text zurück.
 *  Platzhalter {0}, {1}, … werden aus [args] gefüllt. */
fun L(de: String, vararg args: Any?): String {
    // Looks up the German text only in English mode. The key must match exactly, including case,
    // leading or trailing spaces, the ellipsis character and typographic quotes, so " · Storno"
    // and "Storno" are separate entries and any mismatch falls back to the German text. The elvis
    // operator sits inside the if branch, so a missing entry yields de itself. Example: with lang
    // "en", L("Tisch {0}", 7) starts from "Table {0}"; with lang "de" it starts from "Tisch {0}".
    var s = if (I18n.lang == "en") EN[de] ?: de else de
    // Fills placeholders by index after translation, so the translated text decides where each
    // argument lands: "{0} zahlen" becomes "Pay {0}", and L("{0} zahlen", "12,50 €") gives "Pay
    // 12,50 €". Every occurrence is replaced, null becomes empty text, and other values go through
    // toString with no locale formatting. Placeholders without an argument stay literal, and
    // surplus arguments are ignored. Replacement runs in index order over the changing string, so
    // an argument containing "{1}" gets filled by argument 1. For example, L("Kasse {0} · {1}",
    // "{1}", "A") yields "Kasse A · A" in German.
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
    // Returns the filled text. With no arguments it is the lookup result unchanged, e.g.
    // L("Summe") gives "Total" in English mode and "Summe" otherwise.
    return s
}

/**
 * Chooses between two texts passed together at the call site and skips the EN map, so it also
 * covers strings with no map entry. It uses the same exact "en" comparison as L and reads the same
 * Compose state, so callers recompose the same way. It does no placeholder filling. Example:
 * LL("Tisch", "Table") returns "Table" only when lang is "en".
 */
fun LL(de: String, en: String): String =
    if (I18n.lang == "en") en else de

/**
 * Maps German source text to English and is read only by L through EN[de]; it is private and not
 * modified in the shown code. L does no plural selection or case folding, so plural and case
 * variants need separate keys: "{0} Tisch offen" and "{0} Tische offen", or "HEUTE" and "Heute".
 * hashMapOf inserts pairs in order, so a key listed twice keeps its last value: "Weiter" maps to
 * "Next", not "Continue". The repeated "Kasse", "Abbrechen" and "Druckstation" have the same value
 * both times. As a top-level property, the map is built once, when this file's class is first
 * loaded.
 */
private val EN = hashMapOf(
    "Name dieser Kasse" to "Name of this register",
    "z. B. Theke-Tablet" to "e.g. Counter tablet",
    "{0} Ziffern eingegeben" to "{0} digits entered",
    "Kasse {0} · {1}" to "Register {0} · {1}",
    "Status" to "Status",
    "Verbindung" to "Connection",
    "Kellnerrufe" to "Waiter calls",
    "aktiv" to "active",
    "keine offen" to "none open",
    "{0} offen" to "{0} open",
    "Dieses Gerät" to "This device",
    "Betriebsart" to "Mode",
    "Ansicht" to "Appearance",
    "Druckstation" to "Print station",
    "Hilfe" to "Help",
    "Kasse" to "Register",
    "Kellnerrufe der QR-Tische: Leiste oben + Reiter „Rufe“ unten (offen und heute erledigt)." to "Waiter calls from QR tables: bar at the top + “Calls” tab below (open and done today).",
    "Anmelden" to "Sign in",
    "Einrichtungscode" to "Setup code",
    "Betriebs-Zugang" to "Business login",
    "QR-Code scannen" to "Scan QR code",
    "QR-Code aus der Verwaltung scannen" to "Scan the QR code from the admin",
    "Abbrechen" to "Cancel",
    "Code aus der Verwaltung eingeben oder QR-Code scannen — kein Passwort nötig. Danach gehört dieses Gerät zum Betrieb." to "Enter the code from the admin or scan the QR code — no password needed. This device then belongs to the business.",
    "Name dieser Kasse (falls in der Verwaltung keiner vergeben wurde)" to "Name of this register (if none was set in the admin)",
    "Kasse wird eingerichtet …" to "Setting up register …",
    "Kasse einrichten" to "Set up register",
    "Den Einrichtungscode erzeugt der Betrieb in der Verwaltung: Verkauf › POS-Einstellungen › Kasse einrichten. Er gilt 72 Stunden und einmal. Mitarbeiter melden sich danach mit ihrer PIN an." to "The business creates the setup code in the admin: Sales › POS settings › Set up register. It is valid for 72 hours and once. Staff then sign in with their PIN.",
    "Mit dem Kassen-Zugang des Betriebs anmelden — danach gehört dieses Gerät zum Betrieb." to "Sign in with the business's register login — this device then belongs to the business.",
    "Benutzername" to "Username",
    "Passwort anzeigen" to "Show password",
    "Passwort verbergen" to "Hide password",
    "Passwort" to "Password",
    "Name dieser Kasse (z. B. Theke-Tablet)" to "Name of this register (e.g. counter tablet)",
    "Anmelden …" to "Signing in …",
    "Benutzername und Passwort legt der Betrieb in der Verwaltung fest: Verkauf › POS-Einstellungen › Kassen-Zugang. Mitarbeiter melden sich danach mit ihrer PIN an." to "The business sets username and password in the admin: Sales › POS settings › Register login. Staff then sign in with their PIN.",
    "Betrieb wählen" to "Choose business",
    "Kasse" to "Register",
    "Kasse {0} · {1} · Bitte anmelden" to "Register {0} · {1} · Please sign in",
    "PIN eingeben" to "Enter PIN",
    "Andere Person wählen" to "Choose someone else",
    "Keine aktiven Mitarbeiter mit PIN hinterlegt." to "No active staff with a PIN.",
    "Gerät" to "Device",
    "Gerät vom Betrieb trennen oder Mitarbeiterliste neu laden." to "Disconnect this device from the business or reload the staff list.",
    "Gerät trennen" to "Disconnect device",
    "Liste neu laden" to "Reload list",
    "keine PIN" to "no PIN",
    "PIN fehlt" to "No PIN",
    "Kasse gesperrt — bitte PIN eingeben" to "Register locked — enter your PIN",
    "Keine Verbindung — ohne Server kann nur die zuletzt angemeldete Person entsperren." to "No connection — without the server only the last signed-in person can unlock.",
    "PIN falsch" to "Wrong PIN",
    "Offline entsperrt" to "Unlocked offline",
    "Offline angemeldet" to "Signed in offline",
    "Keine Verbindung — für diese Person ist noch keine Offline-PIN hinterlegt (einmal online anmelden)." to "No connection — this person has no offline PIN yet (sign in online once).",
    "Verbindung zurück — bitte PIN erneut eingeben" to "Connection is back — please enter your PIN again",
    "Im Admin öffnen" to "Open in admin",
    "Erneut laden" to "Reload",
    "Noch keine Bedienung mit PIN angelegt. Im Admin unter Verkauf › POS-Einstellungen › Bedienungen & PINs eine Bedienung anlegen." to "No staff member with a PIN yet. In the admin, go to Sales › POS settings › Staff & PINs and add a staff member.",
    "Update verfügbar: Version {0}" to "Update available: version {0}",
    "Laden" to "Download",
    "Update erforderlich" to "Update required",
    "Diese Version der Kasse ({0}) ist zu alt. Bitte auf Version {1} aktualisieren, dann geht es weiter." to "This version of the register ({0}) is too old. Please update to version {1} to continue.",
    "Jetzt aktualisieren" to "Update now",
    "Geräte-Einstellungen" to "Device settings",
    "Schließen" to "Close",
    "Sprache" to "Language",
    "SPRACHE" to "LANGUAGE",
    "Löschen" to "Delete",
    " · dieses Gerät" to " · this device",
    " · zuletzt benutzt" to " · last used",

    // Zahlarten (name)
    "Bar" to "Cash",
    "Karte manuell" to "Manual card",

    // Tische-Seite
    "Theke" to "Counter",
    "Abholnummer {0}" to "Pickup no. {0}",
    "Tisch {0}" to "Table {0}",
    "Fertig" to "Done",

    // Speisekarte
    " ist ausverkauft — gedrückt halten, um das zu ändern" to " is sold out — press and hold to change",
    "Noch keine Artikel in der Speisekarte." to "No items on the menu yet.",
    "Hier" to "Eat in",
    "Mitnehmen" to "Takeaway",
    "Parken" to "Park",
    "Zahlen" to "Pay",
    "Zahlen · " to "Pay · ",
    "Bestellen" to "Order",
    "+{0} neu · {1} Artikel" to "+{0} new · {1} items",
    "{0} Artikel" to "{0} items",
    "Warenkorb leer" to "Cart empty",

    // Katalog-Verwaltung
    "Ausverkauft setzen oder aufheben" to "Mark or unmark as sold out",
    "Ausverkauft" to "Sold out",
    "Preis eingeben" to "Enter price",
    "  + Extras" to "  + extras",
    "Ist als ausverkauft markiert — Gäste und Kasse können ihn nicht bestellen." to "Marked as sold out — guests and registers can't order it.",
    "Als ausverkauft markieren? Gilt sofort auf allen Kassen, der QR-Karte und dem To-Go-Terminal." to "Mark as sold out? Applies immediately on all registers, the QR menu and the to-go kiosk.",
    "Wieder verfügbar" to "Available again",
    "Abbrechen" to "Cancel",
    "Hinzufügen" to "Add",

    // Kasse & Rechnung
    "Stornieren: " to "Void: ",
    "oder eigenen Grund eingeben" to "or enter your own reason",
    "Die Küche/Bar bekommt einen Storno-Bon. Der Vorgang steht im Z-Bericht und im Änderungsprotokoll." to "The kitchen/bar gets a void ticket. It is recorded in the Z report and the change log.",
    "Grund ist Pflicht" to "A reason is required",
    "Stornieren" to "Void",
    "Noch nichts gebucht — Artikel antippen." to "Nothing added yet — tap an item.",
    "Zwischenrechnung drucken" to "Print interim bill",
    "Summe" to "Total",
    "Position stornieren" to "Void item",
    "HINWEIS FÜR DIE KÜCHE" to "NOTE FOR THE KITCHEN",
    "optional" to "optional",
    "Tisch wechseln" to "Move table",
    "Tisch {0} ist offen — zusammenlegen?" to "Table {0} is open — merge?",
    "Zusammenlegen" to "Merge",
    "Neue Bestellung" to "New order",
    "OFFEN" to "OPEN",
    "OFFEN AM TISCH" to "OPEN AT TABLE",
    "NEU" to "NEW",
    "MENGE" to "QUANTITY",
    "GRUND (PFLICHT)" to "REASON (REQUIRED)",
    "PREIS IN EURO" to "PRICE IN EUROS",
    "BESTELLT" to "ORDERED",
    "offen · " to "open · ",
    "offen seit " to "open since ",
    "offline gebucht" to "booked offline",
    "noch nichts bestellt" to "nothing ordered yet",
    "seit " to "since ",
    " offen" to " open",
    "offline" to "offline",
    "Zum Mitnehmen" to "Takeaway",
    "Hier essen" to "Eat in",
    " · Mitnehmen" to " · Takeaway",
    " · Hier" to " · Eat in",
    "{0} zahlen" to "Pay {0}",

    // Zahlen (Tender)
    "Gesamt" to "Total",
    "ZAHLART — der Gast sieht danach die Zusammenfassung, wählt Trinkgeld und bestätigt" to "PAYMENT METHOD — the guest then sees the summary, picks a tip and confirms",
    "Karte" to "Card",
    "Karte manuell (Solo offline o. ä.)" to "Manual card (standalone terminal etc.)",
    "Teilen / Gäste getrennt" to "Split / separate checks",
    "Offline: Bar und Karte manuell werden lokal gebucht und später an TSE/Server nachgetragen." to "Offline: cash and manual card are booked locally and synced to the TSE/server later.",
    "Teilbetrag muss kleiner als der offene Betrag sein" to "Partial amount must be less than the open amount",
    "Teilbetrag" to "Partial amount",
    "Keine Positionen ausgewählt" to "No items selected",
    "‹ Zurück" to "‹ Back",

    // Rechnung teilen
    "Rechnung teilen" to "Split bill",
    "Positionen antippen, die dieser Gast zahlt — oder unten einen Teilbetrag eingeben. Der Rest bleibt am Tisch offen." to "Tap the items this guest pays for — or enter a partial amount below. The rest stays open at the table.",
    "Bleibt offen" to "Stays open",
    "Dieser Gast zahlt" to "This guest pays",
    "Bleibt offen · Antippen = dieser Gast zahlt" to "Stays open · tap = this guest pays",
    "Oder Teilbetrag" to "Or partial amount",
    "von " to "of ",
    " — Rest bleibt offen" to " — the rest stays open",
    " · Rest offen" to " · rest open",

    // Fehler / Zahlung
    "Wird gesendet …" to "Sending …",
    "Gast zahlt" to "Guest pays",
    "‹ Abbrechen (Service)" to "‹ Cancel (staff)",
    " · Teilrechnung" to " · partial bill",
    "Rabatt " to "Discount ",
    "Rabatt" to "Discount",
    "Zwischensumme" to "Subtotal",
    "Kein" to "None",
    "Trinkgeld können Sie gleich am Kartenterminal wählen." to "You can choose a tip on the card terminal.",
    "Trinkgeld" to "Tip",
    "Frei" to "Custom",
    "Betrag" to "Amount",
    "Gegeben" to "Given",
    "Rückgeld" to "Change",
    "Stimmt so · " to "Keep the change · ",
    " Trinkgeld" to " tip",

    // Eingang (QR bezahlt)
    "Bar bezahlen" to "Pay cash",
    "Echtzeitüberweisung" to "Instant bank transfer",
    "Gast scannt QR mit seiner Banking-App, Eingang wird geprüft" to "Guest scans a QR with their banking app, receipt is verified",
    "Per Echtzeitüberweisung bezahlen" to "Pay by instant transfer",
    "Danach erscheint ein QR-Code — mit der Banking-App scannen und die Echtzeitüberweisung bestätigen." to "A QR code appears next — scan it with your banking app and confirm the instant transfer.",
    " per Echtzeitüberweisung" to " by instant transfer",
    "Mit der Banking-App scannen, Echtzeitüberweisung bestätigen" to "Scan with your banking app and confirm the instant transfer",
    "Oder abtippen: " to "Or type it in: ",
    "Verwendungszweck " to "Reference ",
    "Warte auf Zahlungseingang …" to "Waiting for the payment …",
    "Noch kein Eingang. Hat der Gast bestätigt? Dann unten manuell bestätigen." to "Nothing received yet. Did the guest confirm? Then confirm manually below.",
    "Manuell bestätigen" to "Confirm manually",
    "Eingang manuell bestätigen" to "Confirm receipt manually",
    "Als bezahlt buchen" to "Book as paid",
    "Der Gast hat die Überweisung bestätigt, aber die Bank meldet noch keinen Eingang? Auf dem Beleg steht dann „Überweisung (manuell)“." to "The guest confirmed the transfer but the bank has not reported it yet? The receipt will then say “transfer (manual)”.",
    "Kein Zahlungseingang — Vorgang verfallen" to "No payment received — request expired",
    "Das Geld war schon da — Zahlung gebucht" to "The money had already arrived — payment booked",

    // Kundendisplay / QR-Bezahlung
    "Bezahlt — Danke!" to "Paid — thank you!",
    "Hier für die Rechnung scannen" to "Scan here for your receipt",
    "Nicht gebucht" to "Not booked",
    "Mit Karte bezahlen" to "Pay by card",
    "Zum Gast drehen" to "Turn to guest",
    "Zu mir drehen" to "Turn back",
    "Rabatt — wählt das Service, der Gast sieht nur den Endbetrag" to "Discount — staff picks it, the guest only sees the final amount",
    "Bitte in Ihrer Banking-App per Echtzeitüberweisung zahlen" to "Please pay by instant transfer in your banking app",
    "QR-Code mit der Banking-App scannen — Betrag und Verwendungszweck sind schon ausgefüllt" to "Scan the QR code with your banking app — amount and reference are prefilled",
    "Jetzt mit Karte bezahlen" to "Pay by card now",
    "Mit " to "Pay with ",
    " bezahlen" to "",
    "Bitte den Betrag an das Servicepersonal geben." to "Please hand the amount to the staff.",
    "Trinkgeld und Zahlung am Kartenterminal — das Servicepersonal bucht sie danach." to "Tip and payment on the card terminal — the staff will book it afterwards.",
    "Nach dem Tippen bitte die Karte am Terminal vorhalten." to "After tapping, please hold your card to the terminal.",
    "Das Servicepersonal bucht die Zahlung." to "The staff will book the payment.",

    // Kartenzahlung
    "Trinkgeld in Euro" to "Tip in euros",
    "Bitte Karte am Terminal vorhalten …" to "Please hold the card to the terminal …",
    "Zahlung fehlgeschlagen" to "Payment failed",
    "Zahlung abgebrochen" to "Payment cancelled",
    "Keine Rückmeldung vom Terminal — bitte prüfen und ggf. abbrechen." to "No response from the terminal — please check and cancel if needed.",
    " am Terminal" to " on the terminal",

    // Bon fertig
    "Abholnummer" to "Pickup number",
    "Offline gebucht · " to "Booked offline · ",
    "Bon #{0} · " to "Receipt #{0} · ",
    " (inkl. {0} Trinkgeld)" to " (incl. {0} tip)",
    "\n(Rabatt " to "\n(Discount ",
    "Wird nachgetragen, sobald das Netz wieder da ist (TSE-Beleg folgt mit Ausfallvermerk)." to "Will be synced once the network is back (TSE receipt follows with an outage note).",
    "TSE-signiert (Nr. {0})" to "TSE-signed (no. {0})",
    "TSE-Ausfall — Bon mit Vermerk" to "TSE outage — receipt marked",
    "ohne TSE" to "no TSE",
    " · Bon gedruckt" to " · receipt printed",
    " · Rest offen: " to " · remaining: ",
    "Scannen für den Beleg aufs Handy" to "Scan to get the receipt on your phone",
    "Drucken" to "Print",
    "Rechnung" to "Invoice",
    "Anzeigen" to "View",
    "Zurück zum Tisch" to "Back to table",
    "Nächster Gast" to "Next guest",
    "Weiter" to "Continue",
    "RECHNUNGSEMPFÄNGER" to "BILL TO",
    "Name / Firma" to "Name / company",
    "Anschrift" to "Address",
    "BEWIRTUNGSBELEG" to "BUSINESS MEAL RECEIPT",
    "Anlass der Bewirtung" to "Occasion",
    "Bewirtete Personen" to "Guests hosted",
    "Rechnung öffnen" to "Open invoice",

    // Navigation
    "Bestellungen" to "Orders",
    "Rufe" to "Calls",
    "Kiosk" to "Kiosk",
    "Tische" to "Tables",
    "Zurück" to "Back",
    "{0} Drucker" to "{0} printers",
    "Wechseln" to "Move",
    "Rufe · {0}" to "Calls · {0}",

    // Kachel-Startseite
    "Gutschein" to "Voucher",
    "Mehr" to "More",
    "Offene Bestellungen" to "Open orders",
    "Offene Tische" to "Open tables",
    "Keine offene Bestellung." to "No open orders.",
    "Kein offener Tisch." to "No open tables.",
    "{0} Tisch offen" to "{0} table open",
    "{0} Tische offen" to "{0} tables open",

    // Kiosk / Tischplan
    "Liste" to "List",
    "Plan" to "Map",
    "Noch keine Tische in diesem Raum angelegt." to "No tables in this room yet.",
    "To Go · neue Mitnahme-Bestellung" to "To Go · new takeaway order",
    "{0} Plätze · frei" to "{0} seats · free",
    " · {0} Positionen" to " · {0} items",
    "Offen · {0}" to "Open · {0}",
    "Bezahlt · {0}" to "Paid · {0}",

    // Bon-Archiv
    "Noch keine Belege heute." to "No receipts yet today.",
    "Bon #{0} · {1} · {2}" to "Receipt #{0} · {1} · {2}",
    "Beleg anzeigen" to "View receipt",
    "Rechnung / Bewirtungsbeleg" to "Invoice / business meal receipt",
    "Bon drucken" to "Print receipt",
    "Stornieren …" to "Cancel receipt …",

    // Beleg auf dem Handy (Gast-QR)
    "Demo — ohne Server" to "Demo — no server",
    "QR-Code für Gast" to "QR code for guest",
    "Gast scannt den Code und erhält den Beleg auf dem Handy — dort auch Rechnung und Versand per E-Mail." to "The guest scans the code and gets the receipt on their phone — including invoice and email.",

    "Bon #{0} · {1}" to "Receipt #{0} · {1}",
    "Es entsteht ein Stornobeleg mit negativen Beträgen (eigene Bon-Nr., TSE-signiert). Der Betrag ist dem Gast zu erstatten." to "This creates a cancellation receipt with negative amounts (own receipt no., TSE-signed). Refund the amount to the guest.",
    "Nur einzelne Positionen (Teilstorno)" to "Only some items (partial refund)",
    "Positionen wieder auf den Tisch legen" to "Put the items back on the table",
    "Mindestens eine Position mit Menge wählen" to "Choose at least one item and quantity",
    "Teilstorno buchen" to "Book partial refund",
    "Bon stornieren" to "Cancel receipt",

    // Kassenbuch
    "Kassenbuch" to "Cash book",
    "Anfangsbestand" to "Opening balance",
    "+ Bar-Umsatz" to "+ Cash sales",
    "+ Einlagen" to "+ Cash in",
    "− Entnahmen" to "− Cash out",
    "= Bar in der Kasse (Soll)" to "= Expected cash in drawer",
    "Einlage" to "Cash in",
    "Entnahme" to "Cash out",
    "HEUTE" to "TODAY",
    "Lade …" to "Loading …",
    "NEUE BUCHUNG" to "NEW ENTRY",
    "Betrag €" to "Amount €",
    "Notiz (optional)" to "Note (optional)",
    "Einlage buchen" to "Book cash in",
    "Entnahme buchen" to "Book cash out",
    "Betrag eingeben" to "Enter an amount",
    "Jede Buchung ist ein eigener Vorgang mit Beleg auf dem Bon-Drucker; Korrektur = Gegenbuchung." to "Each entry is a separate transaction with a slip on the receipt printer; to correct, book the opposite entry.",

    "Meine Abrechnung" to "My report",
    "Belege" to "Receipts",
    "Umsatz bar" to "Cash sales",
    "Umsatz unbar" to "Card sales",
    "Umsatz gesamt" to "Total sales",
    "Trinkgeld bar" to "Cash tips",
    "Trinkgeld unbar" to "Card tips",
    "Trinkgeld gesamt" to "Total tips",
    "Zwischenstand des Geschäftstags, ohne Abschluss." to "Interim figures for the business day, no day closing.",

    "Auf Bon drucken" to "Print on receipt printer",
    " · Storno" to " · cancellation",
    " · storniert" to " · cancelled",
    " · Teil" to " · partial",
    "Bon {0}" to "Receipt {0}",

    "Druckaufträge" to "Print jobs",
    "Erneut" to "Retry",
    "Noch keine Druckaufträge." to "No print jobs yet.",
    "{0} · Kasse {1} „{2}“" to "{0} · Register {1} “{2}”",

    "TSE aktiv" to "TSE active",
    "Keine Rufe" to "No calls",
    "{0} Rufe" to "{0} calls",

    "ANSICHT" to "APPEARANCE",
    "Hell" to "Light",
    "Dunkel" to "Dark",
    "System" to "System",

    "BETRIEBSART DIESES GERÄTS" to "MODE OF THIS DEVICE",
    "Sofortverkauf" to "Quick sale",
    "Sofortverkauf = Theke ohne Tische (Bäckerei, Kiosk). Gilt nur für dieses Gerät." to "Quick sale = counter without tables (bakery, kiosk). Applies to this device only.",

    "Kassenbuch · Einlage / Entnahme" to "Cash book · cash in / out",
    "Meine Abrechnung (heute)" to "My report (today)",
    "Abmelden" to "Sign out",
    "Gerät vom Betrieb trennen" to "Disconnect device from business",
    "Gerät vom Betrieb trennen?" to "Disconnect device from business?",
    "Die Kasse muss danach mit den Betriebs-Zugangsdaten neu eingerichtet werden." to "The register then has to be set up again with the business login.",
    "Trennen" to "Disconnect",

    // Ruf-Log (Bar-Leiste & Rufe-Reiter)
    "Tisch {0} möchte zahlen" to "Table {0} wants to pay",
    "Tisch {0} ruft" to "Table {0} is calling",
    "{0} Rufe · Tisch " to "{0} calls · tables ",
    "Ansehen" to "View",
    "Keine offenen Rufe." to "No open calls.",
    "möchte zahlen" to "wants to pay",
    "ruft Service" to "calls for service",
    "Erledigt" to "Done",
    "HEUTE ERLEDIGT" to "DONE TODAY",
    "Noch nichts erledigt." to "Nothing done yet.",
    "Service" to "Service",
    " → erledigt " to " → done ",
    " von {0}" to " by {0}",

    // Setup-Assistent (Drucker)
    "Drucker" to "Printers",
    "Drucker suchen" to "Find printers",
    "Sucht Bondrucker im Netzwerk dieser Kasse (Bonjour und Port 9100). Der Drucker muss eingeschaltet und im selben WLAN oder LAN sein." to "Searches for receipt printers on this register’s network (Bonjour and port 9100). The printer must be switched on and on the same Wi-Fi or LAN.",
    "Suche läuft … {0} von {1} Adressen" to "Searching … {0} of {1} addresses",
    "Suche läuft …" to "Searching …",
    "Bondrucker" to "Receipt printer",
    "Eingerichtet als „{0}“" to "Set up as “{0}”",
    "Nichts gefunden. Drucker eingeschaltet? Gleiches Netzwerk? Sonst die IP vom Statusbon (FEED-Taste beim Einschalten gedrückt halten) unten eintragen." to "Nothing found. Printer switched on? Same network? Otherwise enter the IP from the status ticket (hold FEED while powering on) below.",
    "Erneut suchen" to "Search again",
    "ODER IP-ADRESSE EINGEBEN" to "OR ENTER AN IP ADDRESS",
    "Weiter" to "Next",
    "Drucker anlegen" to "Add printer",
    "Name (z. B. Küche, Theke)" to "Name (e.g. kitchen, counter)",
    "Küche" to "Kitchen",
    "PAPIERBREITE" to "PAPER WIDTH",
    "80 mm" to "80 mm",
    "58 mm" to "58 mm",
    "{0} Zeichen je Zeile" to "{0} characters per line",
    "Küchen- und Bar-Bons" to "Kitchen and bar tickets",
    "Rechnungen und Belege" to "Invoices and receipts",
    "Artikelgruppen ordnest du danach in der Verwaltung unter Einstellungen › Drucker zu." to "Assign item groups afterwards in the admin under Settings › Printers.",
    "Lege an …" to "Adding …",
    "Anlegen & Testbon" to "Add & test ticket",
    "Drucker „{0}“ angelegt — Testbon gedruckt" to "Printer “{0}” added — test ticket printed",
    "Drucker „{0}“ angelegt — Testbon kam nicht an ({1})" to "Printer “{0}” added — test ticket did not arrive ({1})",
    "Drucker gibt es schon: „{0}“" to "Printer already exists: “{0}”",
    "Testbon · {0}" to "Test ticket · {0}",
    "Adresse" to "Address",
    "Breite" to "Width",
    "{0} Zeichen" to "{0} characters",
    "Zeit" to "Time",
    "Wenn du das liest, passt alles." to "If you can read this, all is well.",

    "Noch kein Drucker. „Drucker suchen“ findet Bondrucker im Netzwerk und legt sie in der Verwaltung an." to "No printer yet. “Find printers” discovers receipt printers on the network and adds them in the admin.",
    "DRUCKER IM WLAN (DIREKT VON DIESER KASSE)" to "PRINTERS ON WI-FI (DIRECT FROM THIS REGISTER)",
    "Bons" to "Tickets",
    "Erreichbar" to "Reachable",
    "Nicht erreichbar" to "Unreachable",
    "Keine Drucker eingerichtet (Verwaltung › Drucker)." to "No printers set up (Admin › Printers).",
    "Prüfe …" to "Checking …",
    "Erneut prüfen" to "Check again",

    // Gutschein / Stempelkarte
    "Gutschein / Stempelkarte" to "Voucher / stamp card",
    "Code eintippen" to "Enter code",
    "Prüfen" to "Check",
    "Gutschein verkaufen (auf diesen Tisch)" to "Sell voucher (to this table)",
    "Code nicht gefunden." to "Code not found.",
    "Gutschein · Guthaben {0}" to "Voucher · balance {0}",
    "für {0}" to "for {0}",
    "bis " to "until ",
    "Betrag (leer = {0})" to "Amount (empty = {0})",
    "Auf Tisch {0} einlösen" to "Redeem on table {0}",
    "Offen auf Tisch {0}: {1}" to "Open on table {0}: {1}",
    "Zum Einlösen zuerst den Tisch mit offenen Positionen öffnen, dann scannen." to "To redeem, first open the table with open items, then scan.",
    "Einem Tisch zuweisen" to "Assign to a table",
    "offen {0}" to "open {0}",
    "Anderer Tisch" to "Other table",
    "Kein Tisch hat offene Positionen. Erst bestellen, dann den Gutschein einlösen." to "No table has open items. Order first, then redeem the voucher.",
    "Stempelkarte · {0} von {1}" to "Stamp card · {0} of {1}",
    "{0} gesamt · Prämie: {1}" to "{0} total · reward: {1}",
    "Karte gesperrt" to "Card blocked",
    "+1 Stempel" to "+1 stamp",
    "🎁 Prämie einlösen" to "🎁 Redeem reward",
    "Nochmal scannen" to "Scan again",
    "Gutschein verkaufen" to "Sell voucher",
    "{0} auf Tisch {1} gebucht — wird mit dem Tisch kassiert." to "{0} added to table {1} — paid together with the table.",
    "Gutschein-PDF öffnen" to "Open voucher PDF",
    "Für (Name, optional)" to "For (name, optional)",
    "Von (Käufer, optional)" to "From (buyer, optional)",
    "E-Mail für PDF-Versand (optional)" to "Email for the PDF (optional)",
    "Betrag ab 1 €" to "Minimum amount 1 €",
    "Auf Tisch buchen" to "Add to table",
    "Kamerazugriff in den Android-Einstellungen erlauben" to "Allow camera access in the Android settings",
    "Keine Kamera gefunden" to "No camera found",

    // Betriebsvorgaben (Kiosk / Tische)
    "Sofortverkauf aktiv" to "Quick sale active",
    "Tische aktiv" to "Tables active",
    "Betriebsvorgabe aktiv" to "Business default active",

    // Kasse (neue Kacheln)
    "Offline kassiert · Beleg gedruckt" to "Paid offline · receipt printed",
    "Bestellung" to "Order",
    " ist geparkt — unter „Offen“ zahlen" to " is parked — pay it under “Open”",
    " geparkt — unter „Offen“ zahlen" to " parked — pay it under “Open”",
    "Offline — Daten aus dem Zwischenspeicher" to "Offline — using cached data",
    " · {0} Bon(s) gedruckt" to " · {0} ticket(s) printed",
    "Bestellt{0}" to "Ordered{0}",

    // Sync / Drucker-Ergebnisse
    "Keine Verbindung — offline gebucht" to "No connection — booked offline",
    "Offline gebucht — wird nachgetragen" to "Booked offline — will sync later",
    "Nachtrag abgelehnt: {0} — siehe Belege in der Verwaltung" to "Sync rejected: {0} — see receipts in the admin",
    "Am Terminal war schon bezahlt — Zahlung gebucht" to "Already paid on the terminal — payment booked",
    "Keine Verbindung — eigene Zahlarten nur online" to "No connection — custom payment types online only",
    "Zusammengelegt auf Tisch {0}" to "Merged into table {0}",
    "Umgebucht auf Tisch {0}" to "Moved to table {0}",
    "Bon gedruckt" to "Receipt printed",
    "Kein Drucker mit „Rechnungen drucken“" to "No printer with “Print receipts”",
    "Storno-Bon #" to "Cancellation receipt #",
    "Teilstorno-Bon #" to "Partial refund receipt #",
    " · TSE-signiert" to " · TSE-signed",
    "{0} Bon nicht gedruckt" to "{0} ticket not printed",
    "{0} Bons nicht gedruckt" to "{0} tickets not printed",
    "Tisch ist nicht (mehr) offen" to "Table is no longer open",
    "Storniert" to "Voided",
    " · Storno-Bon gedruckt" to " · void ticket printed",
    "Nichts offen" to "Nothing open",
    "Zwischenrechnung gedruckt" to "Interim bill printed",
    "Kein Drucker" to "No printer",

    // Katalog-Meldungen
    "{0} ist ausverkauft" to "{0} is sold out",
    "{0} wieder verfügbar" to "{0} available again",
    " gebucht · " to " booked · ",

    // Verschiedenes
    "Abrechnung gedruckt" to "Report printed",
    "Bitte zuerst einen Tisch mit offenen Positionen öffnen" to "Please open a table with open items first",
    "Gutschein: {0} eingelöst · Rest {1}" to "Voucher: {0} redeemed · remaining {1}",
    " · Tisch offen {0}" to " · table open {0}",
    " · Tisch bezahlt, Bon #{0}" to " · table paid, receipt #{0}",
    "Gutschein {0} auf Tisch gebucht" to "Voucher {0} added to the table",
    " · E-Mail gesendet" to " · email sent",
    "Gestempelt: {0}/{1}" to "Stamped: {0}/{1}",
    "Prämie eingelöst" to "Reward redeemed",
    "Fehler" to "Error",
    "Keine Verbindung" to "No connection",
    "Antwort unlesbar ({0})" to "Unreadable response ({0})",
    "Antwort unlesbar ({0}): {1}" to "Unreadable response ({0}): {1}",

    // Druckstation
    "Dieses Gerät druckt Bons (Druckstation)" to "This device prints receipts (print station)",
    "Druckt alle Bons des Betriebs – auch QR-Bestellungen und To-Go – an die Drucker im WLAN." to "Prints all receipts of the business – including QR orders and to-go – to the printers on the Wi-Fi.",
    "Druckstationen online: {0}" to "Print stations online: {0}",
    "Keine andere Druckstation online" to "No other print station online",
    "Druckstation aus" to "Print station off",
    "Druckstation · letzter Fehler: {0}" to "Print station · last error: {0}",
    "Druckstation aktiv · zuletzt gedruckt {0}" to "Print station active · last printed {0}",
    "Druckstation aktiv" to "Print station active",
    "Druckstation startet …" to "Print station starting …",
    "Druckstation konnte nicht starten" to "Print station could not start",

    // Benachrichtigungen der Druckstation
    "Druckstation" to "Print station",
    "Keksu Kasse druckt Bons" to "Tablo POS is printing receipts",
    "Drucker „{0}“ nicht erreichbar ({1})" to "Printer “{0}” not reachable ({1})",
    "Drucker „{0}“: {1}" to "Printer “{0}”: {1}",
    "{0} Bons warten auf den Drucker" to "{0} receipts waiting for the printer",
    "1 Bon wartet auf den Drucker" to "1 receipt waiting for the printer",

    "Mit dem Betriebs-Zugang des Betriebs anmelden — danach gehört dieses Gerät zum Betrieb." to "Sign in with the business login — this device then belongs to the business.",
    "Benutzername und Passwort legt der Betrieb in der Verwaltung fest: Verkauf › POS-Einstellungen › Betriebs-Zugang. Mitarbeiter melden sich danach mit ihrer PIN an." to "The business sets username and password in the admin: Sales › POS settings › Business login. Staff then sign in with their PIN.",
    "Grund (Pflicht)" to "Reason (required)",
    "Heute" to "Today",
    "Neue Buchung" to "New entry",
    "Heute erledigt" to "Done today",
    "Drucker im WLAN (direkt von dieser Kasse)" to "Printers on Wi-Fi (direct from this register)",
    "Artikel suchen" to "Search items",
    "Suchen" to "Search",
    "Suchen · {0} im Korb" to "Search · {0} in cart",
    "Suche löschen" to "Clear search",
    "Name oder Kürzel eingeben — Treffer kommen aus allen Reitern." to "Type a name or code — results come from all tabs.",
    "Nichts gefunden." to "Nothing found.",
    "Weitere Kategorien" to "More categories",
    "Entfernen" to "Remove",
    "Weniger" to "Less",
    "Offen" to "Open",
    "Offen am Tisch" to "Open at table",
    "Neu" to "New",
    "Bestellt" to "Ordered",
    "Menge" to "Quantity",
    "Extras" to "Extras",
    "Hinweis für die Küche" to "Note for the kitchen",
    "Preis in Euro" to "Price in euros",
    "Rechnungsempfänger" to "Invoice recipient",
    "Bewirtungsbeleg" to "Hospitality receipt",
    "Zahlart — der Gast sieht danach die Zusammenfassung, wählt Trinkgeld und bestätigt" to "Payment method — the guest then sees the summary, picks a tip and confirms",
    "dieses Gerät" to "this device",
    "zuletzt benutzt" to "last used",
    "Zahlung am Kartenterminal, Buchung hier" to "Payment on the card terminal, booked here",
    "Offline: Bar und Karte werden lokal gebucht und später an TSE/Server nachgetragen." to "Offline: cash and card are saved locally and sent to TSE/server later.",
    "Hauptkasse · eingeschaltet lassen" to "Main register · keep switched on",
    "Hauptkasse für den Offline-Abgleich — bitte eingeschaltet und die Kasse geöffnet lassen" to "Main register for offline sync — please keep it switched on with the register open",
    "Hauptkasse" to "Main register",
    "Abgleich über Hauptkasse ★ {0} aktiv" to "Syncing via main register ★ {0}",
    "Hauptkasse nicht erreichbar — dieses Gerät arbeitet allein" to "Main register not reachable — this device works alone",
    "Rückgängig" to "Undo",
    "{0} entfernt" to "{0} removed",
    "Öffnen" to "Open",
    "Kassieren" to "Take payment",
    "Umsetzen" to "Move",
    "{0} Buchungen sind noch nicht gesendet — erst mit Internet verbinden und warten, bis „Sync“ verschwindet." to "{0} bookings have not been sent yet — connect to the internet first and wait until “Sync” disappears.",
    "Haptik" to "Haptics",
    "Vollbild" to "Full screen",
    "Sofortverkauf = Theke ohne Tische (Bäckerei, Kiosk). Vollbild versteckt die Navigationsleiste, Wischen vom unteren Rand zeigt sie kurz. Gilt nur für dieses Gerät." to "Quick sale = counter without tables (bakery, kiosk). Full screen hides the navigation bar; swipe up from the bottom edge to show it briefly. Applies to this device only.",
    "Helligkeit" to "Brightness",
    "WLAN" to "Wi-Fi",
    "Verbunden" to "Connected",
    "Nicht verbunden" to "Not connected",
    "WLAN verbinden" to "Connect Wi-Fi",
    "WLAN-Name" to "Wi-Fi name",
    "Verbinden" to "Connect",
    "Neues Netz eintragen. Die Kasse verbindet sich sofort und merkt sich das Netz." to "Enter a new network. The register connects right away and remembers it.",
    "WLAN wird verbunden …" to "Connecting to Wi-Fi …",
    "WLAN konnte nicht eingerichtet werden" to "Could not set up Wi-Fi",
    "Update wird installiert …" to "Installing update …",
    "Kiosk-Modus" to "Kiosk mode",
    "Kiosk-Modus konnte nicht umgestellt werden" to "Could not change kiosk mode",
    "Kiosk-Modus: Die Kasse ist der Startbildschirm, die App lässt sich nicht verlassen, Updates ohne Nachfrage. Zum Ändern von Telefon-Einstellungen kurz ausschalten. Geht auch aus der Verwaltung › Geräte, dort auch „Geräteverwaltung aufheben“." to "Kiosk mode: the register is the home screen, the app cannot be left, updates install without asking. Switch it off briefly to change phone settings. Also possible from the admin › Devices, where you can also remove device management.",
    "an" to "on",
    "aus" to "off",
    "Kiosk-Modus: Die Kasse ist der Startbildschirm, die App lässt sich nicht verlassen, kein Sperrbildschirm, Updates ohne Nachfrage. Sofortverkauf = Theke ohne Tische. Gilt nur für dieses Gerät." to "Kiosk mode: the register is the home screen, the app cannot be left, no lock screen, updates install without asking. Quick sale = counter without tables. Applies to this device only.",
    "Geräteverwaltung aufheben" to "Remove device management",
    "Geräteverwaltung aufheben?" to "Remove device management?",
    "Der Kiosk-Modus endet und das Gerät wird wieder ein normales Tablet. Die Kasse bleibt installiert und angemeldet. Erneut einrichten geht nur über Werkseinstellungen (Kiosk-QR) oder das USB-Skript." to "Kiosk mode ends and the device becomes a normal tablet again. The register stays installed and signed in. Setting it up again requires a factory reset (kiosk QR) or the USB script.",
    "Aufheben" to "Remove",
    "Geräteverwaltung aufgehoben" to "Device management removed",
    "Konnte die Geräteverwaltung nicht aufheben" to "Could not remove device management",
    "Jetzt installieren" to "Install now",
    "Kiosk-Modus aktivieren" to "Enable kiosk mode",
    "Fehler melden" to "Report a problem",
    "Gerät trennen?" to "Disconnect device?",
    "Name" to "Name",
    "Zur Website" to "To the website",
    "Dieses Gerät wechselt in den Einrichtungsmodus. Nur neu pairen, wenn die Kasse stillliegt." to "This device switches to setup mode. Only pair it again when the register is idle.",
    "Lädt …" to "Loading…"
)
