package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class AppStore(app: Application) : AndroidViewModel(app) {

    private var cachedBootstrap: Bootstrap? = null

    /** Drafts waiting for sync, persisted to outbox.json. */
    private val outbox: SnapshotStateList<OutboxEntry> = mutableStateListOf()

    private var cachedStaff: List<StaffListItem> = emptyList()

    /** Single-threaded I/O dispatcher so cache writes never overlap. */
    private val ioSerial: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** Shows a toast; it is cleared after 2.6 s unless another message replaced it. */
    fun show(m: String, bad: Boolean) {
        if (bad) buzz(longArrayOf(0, 40, 60, 40))
        toast = m
        toastBad = bad
        viewModelScope.launch {
            delay(2600)
            if (toast == m) toast = null
        }
    }

    private fun saveCache() {
        val cachedBootstrap = cachedBootstrap
        val staffList = staffList
        val dir = dir
        // ioSerial runs one write at a time, so two saves never write the same file at once. The
        // values were read into locals above, so later changes to the fields do not alter this
        // write.
        viewModelScope.launch(ioSerial) {
            try {
                cachedBootstrap?.let {
                    File(dir, "bootstrap.json").writeText(ApiClient.gson.toJson(it))
                }
                // staff.json is written even when no bootstrap is cached.
                File(dir, "staff.json").writeText(ApiClient.gson.toJson(staffList))
            } catch (e: Exception) {
            }
        }
    }

    private fun loadCache() {
        try {
            // A missing file leaves that field unchanged. A parse error in bootstrap.json also
            // skips staff.json, because both share one try.
            File(dir, "bootstrap.json").takeIf { it.exists() }?.let {
                cachedBootstrap = ApiClient.gson.fromJson(it.readText(), Bootstrap::class.java)
            }
            File(dir, "staff.json").takeIf { it.exists() }?.let {
                cachedStaff = ApiClient.gson.fromJson(
                    it.readText(),
                    object : TypeToken<List<StaffListItem>>() {}.type,
                )
            }
        } catch (e: Exception) {
        }
    }

    private fun persistOutbox() {
        try {
            // This runs on the caller's thread, not ioSerial. toList() writes a copy taken at call
            // time.
            File(dir, "outbox.json").writeText(ApiClient.gson.toJson(outbox.toList()))
        } catch (e: Exception) {
        }
    }

    private fun loadOutbox() {
        try {
            File(dir, "outbox.json").takeIf { it.exists() }?.let {
                val l: List<OutboxEntry> = ApiClient.gson.fromJson(
                    it.readText(),
                    object : TypeToken<List<OutboxEntry>>() {}.type,
                )
                // Loaded entries are appended to any already in the outbox, not swapped in.
                outbox.addAll(l)
            }
        } catch (e: Exception) {
        }
    }

    companion object {}

    enum class LanStatus { Off, Hub, Active, Alone }

    sealed class Phase {
        object Loading : Phase()
        object Login : Phase()

        /** Login matched several tenants; the user picks one. */
        data class Choose(
            val list: List<TenantChoice>,
            val email: String,
            val pw: String,
            val device: String,
        ) : Phase()

        object Staff : Phase()
        object Pos : Phase()
    }

    enum class Tab { Tables, Orders, Calls, Scan, More }
}
