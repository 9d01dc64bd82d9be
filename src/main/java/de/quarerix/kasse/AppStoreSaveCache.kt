package de.quarerix.kasse

import java.io.File

// Bootstrap + Personal lokal cachen; Schreibfehler werden ignoriert.
fun saveCache(b: Bootstrap?, d: File, st: List<StaffListItem>) {
    try {
        // A null bootstrap deletes the file so an old cache is not reloaded. If this write fails,
        // staff.json is skipped too.
        if (b != null) File(d, "bootstrap.json").writeText(ApiClient.gson.toJson(b))
        else File(d, "bootstrap.json").delete()
        // Always written; an empty list still produces a JSON array.
        File(d, "staff.json").writeText(ApiClient.gson.toJson(st))
    } catch (e: Exception) {
    }
}
