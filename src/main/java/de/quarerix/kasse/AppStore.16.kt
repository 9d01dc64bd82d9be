package de.quarerix.kasse

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// This file shows part 16 of 20 of the class AppStore. It holds the printer, print job,
// waiter call and scan operations. The listed members are declared in other parts:
//   val tenant: TenantInfo?
//   var printers: Int
//   val printerList: List<PrinterInfo>
//   fun setPrinters(pl: List<PrinterInfo>)
//   var printAgents: List<String>
//   var printJobs: List<PrintJob>
//   var calls: List<WaiterCall>
//   var callsDone: List<WaiterCall>
//   fun absorb(o: Map<String, OpenSession>, v: Map<String, Viewing>)
//   fun show(e: Exception)
//   fun show(m: String, bad: Boolean)
class AppStore(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient(application)

    var version = 0
        private set

    suspend fun addPrinter(name: String, host: String, port: Int, width: Int, bons: Boolean, receipts: Boolean): PrinterInfo? {
        return try {
            // Booleans go to the server as 1 or 0.
            val form = mapOf("name" to name, "host" to host, "port" to port, "width_chars" to width, "print_bons" to if (bons) 1 else 0, "print_receipts" to if (receipts) 1 else 0)
            val r = api.callRaw("printer_add", form, PrinterAddResponse::class.java)
            setPrinters(r.printer_list); r.printers?.let { printers = it }
            if (r.exists == true) show(L("Drucker gibt es schon: „{0}“", r.name ?: host))
            // Looks up the new or existing printer in the list setPrinters just stored. Returns
            // null if that id is absent.
            printerList.firstOrNull { it.id == r.id }
        } catch (e: Exception) { show(e); null }
    }

    /** Druckt einen Testbon direkt auf dem Drucker [p]. */
    suspend fun printTestBon(p: PrinterInfo): Boolean {
        val lines = listOf(
            EscPos.Line.Text(tenant?.name ?: "Musterkasse", align = 'c', bold = true, dbl = true),
            EscPos.Line.Text(L("Testbon · {0}", p.name), align = 'c'),
            EscPos.Line.Hr,
            EscPos.Line.Kv(L("Adresse"), "${p.host}:${p.port}"),
            EscPos.Line.Kv(L("Breite"), L("{0} Zeichen", p.width_chars)),
            EscPos.Line.Kv(L("Zeit"), EscPos.stamp()),
            EscPos.Line.Hr,
            EscPos.Line.Text(L("Wenn du das liest, passt alles."), align = 'c')
        )
        // Sends straight to host:port rather than through the print job list. Returns whatever
        // send reports.
        return EscPos.send(EscPos.build(lines, p.width_chars, p.cut, false), p.host, p.port)
    }

    suspend fun loadPrintJobs(retry: Int? = null) {
        try {
            // Sends retry only when given. Otherwise the form is empty.
            val form = if (retry != null) mapOf("retry" to retry) else emptyMap<String, Any?>()
            val r = api.callRaw("print_jobs", form, PrintJobsResponse::class.java)
            printJobs = r.jobs ?: emptyList()
            printAgents = r.agents_online ?: emptyList()
        } catch (e: Exception) { show(e) }
    }

    suspend fun loadCalls() {
        try {
            val r = api.callRaw("calls", emptyMap(), CallsResponse::class.java)
            calls = r.open ?: emptyList()
            callsDone = r.done ?: emptyList()
        } catch (e: Exception) { show(e) }
    }
    suspend fun ackCall(c: WaiterCall) {
        // Drops the call from the list before the request, so it disappears at once. If the
        // request throws, it stays gone until the next loadCalls.
        calls = calls.filterNot { it.id == c.id }
        try { val r = api.callRaw("call_ack", mapOf("call_id" to c.id), StateResponse::class.java)
            // Version is kept only when the response carries one. The server's call list replaces
            // the local one, then loadCalls also refreshes callsDone.
            r.version?.let { version = it }; absorb(r.open, r.viewing); calls = r.calls ?: emptyList(); loadCalls()
        } catch (e: Exception) { show(e) }
    }

    suspend fun scan(code: String): ScanResponse? {
        return try { api.callRaw("scan", mapOf("code" to code), ScanResponse::class.java) }
        catch (e: Exception) { show(e); null }
    }
}
