/*
 * Runs memory searches on a chosen process, narrows the results, saves picked matches to a shared
 * table and writes new values into them. Screen holds the input state and draws the form. Search
 * splits the query into an operator and a value, sends it to a group, range or value search on
 * Dispatchers.Default, and replaces matches when the results come back. Refine re-checks the
 * current matches through FilterMatchesTask against targetPid, so it needs an earlier Search to
 * have set that pid. Clicking a match appends it to savedAddresList, which the
 * AddressColumnContent table shows, and Write passes the typed value to writeAddresses.
 */
package com.ixleria.huntgames

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.ixleria.huntgames.backend.FilterMatchesTask
import com.ixleria.huntgames.backend.MemoryScanner
import com.ixleria.huntgames.backend.MemoryScanner.MemoryRegion
import com.ixleria.huntgames.backend.parseValue
import com.ixleria.huntgames.backend.searchGroupValues
import com.ixleria.huntgames.backend.targetPid
import com.ixleria.huntgames.ui.menu.AddressColumnContent
import com.ixleria.huntgames.ui.menu.AddressInfo
import com.ixleria.huntgames.ui.menu.MatchInfo
import com.ixleria.huntgames.ui.menu.savedAddresList
import com.ixleria.huntgames.ui.menu.writeAddresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so the list and the count recompose when a search or refine replaces it. It
     * is always cleared and refilled whole, never merged.
     */
    private val matches = mutableStateListOf<MatchInfo>()
    /**
     * True from the launch of a search or refine until its results are in, and shown as "Working…"
     * in place of the count.
     */
    private var busy by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { Screen() } } }
    }

    @Composable
    private fun Screen() {
        var pid by remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        var type by remember { mutableStateOf("int") }
        // Starts with every kind except CUSTOM selected, so a first search covers heap, stack,
        // anonymous and file-backed regions but applies no path filter.
        val kinds = remember { mutableStateListOf(*MemoryRegion.entries.filter { it != MemoryRegion.CUSTOM }.toTypedArray()) }
        var customFilter by remember { mutableStateOf("") }
        var input by remember { mutableStateOf("") }
        // -1 means no row is selected, and the "Selected row" line only appears for 0 or more.
        val selectedIndex = remember { mutableStateOf(-1) }
        val selectedInfo = remember { mutableStateOf<AddressInfo?>(null) }
        @Suppress("UNCHECKED_CAST")
        val table = remember {
            // The cast changes only the static type. The state still starts as null, and the Info
            // line treats null as nothing to show.
            AddressColumnContent(lifecycleScope, this, selectedIndex, selectedInfo as MutableState<AddressInfo>)
        }

        Column(Modifier.fillMaxSize().padding(8.dp)) {
            OutlinedTextField(pid, { pid = it }, label = { Text("Process id") })
            OutlinedTextField(query, { query = it }, label = { Text("Value, <value, min~max or a;b:offset") })
            Row {
                listOf("int", "long", "float", "double").forEach {
                    FilterChip(type == it, { type = it }, { Text(it) }, Modifier.padding(end = 4.dp))
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // remove returns false when the kind is absent, and then it is added, so one tap
                // flips its membership. The CUSTOM chip is offered here although it starts
                // unselected.
                MemoryRegion.entries.forEach { kind ->
                    FilterChip(kind in kinds, { if (!kinds.remove(kind)) kinds.add(kind) }, { Text(kind.name.lowercase()) }, Modifier.padding(end = 4.dp))
                }
            }
            OutlinedTextField(customFilter, { customFilter = it }, label = { Text("Custom filter") })
            Row {
                // kinds.toList() hands the search a plain snapshot rather than the live state
                // list.
                Button({ search(pid, query, type, kinds.toList(), customFilter) }) { Text("Search") }
                Button({ refine(query) }, Modifier.padding(start = 8.dp)) { Text("Refine") }
            }
            Text(if (busy) "Working…" else "${matches.size} matches")
            LazyColumn(Modifier.weight(1f)) {
                // A click appends an AddressInfo with no duplicate check, so clicking the same
                // match twice saves it twice.
                items(matches) { match ->
                    Text(
                        "0x%X  %s  %s".format(match.address, match.value, match.dataType),
                        Modifier.clickable { savedAddresList.add(AddressInfo(match, match.dataType)) }.padding(4.dp)
                    )
                }
            }
            Column(Modifier.weight(1f)) { with(table) { Content() } }
            if (selectedIndex.value >= 0) Text("Selected row: ${selectedIndex.value + 1}")
            selectedInfo.value?.let { Text("Info: 0x%X  %s  %s".format(it.matchInfo.address, it.matchInfo.value, it.numType)) }
            Row {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("New value") })
                Button({ lifecycleScope.launch { writeAddresses(input, this@MainActivity) } }) { Text("Write") }
            }
        }
    }

    /** "a;b:offset" is a group search, "min~max" a range search, otherwise a value search; "<1200" sets the operator. */
    private fun search(pid: String, query: String, type: String, kinds: List<MemoryRegion>, customFilter: String) {
        if (query.isBlank()) return
        targetPid = pid.toIntOrNull() ?: return
        val scanner = MemoryScanner(targetPid)
        // A leading run of <, >, = and ! is the operator and the rest is the value. "<=1200" gives
        // "<=" and "1200". "1200" does not match, so it falls back to "=" and the whole trimmed
        // query.
        val parsed = Regex("([<>=!]+)(.+)").find(query.trim())
        val operator = parsed?.groupValues?.get(1) ?: "="
        val text = parsed?.groupValues?.get(2)?.trim() ?: query.trim()
        // Captured outside the coroutine so the scanner calls get the activity as their Context.
        val context = this
        busy = true
        lifecycleScope.launch {
            val found = withContext(Dispatchers.Default) {
                // Group syntax is tested first, so a query holding both '~' and ';' goes to the
                // group search. The range branch ignores the operator.
                when {
                    ';' in text || ':' in text -> scanner.searchGroupValues(text, type, context, kinds, operator)
                    '~' in text -> {
                        // With limit 2, "1~2~3" yields the max text "2~3", which does not parse.
                        // Then max is null, no branch matches, and the result is empty. With type
                        // "int", "10~20" becomes Int 10 and 20 and reaches searchIntRange.
                        val (min, max) = text.split("~", limit = 2).map { parseValue(it, type) }
                        when {
                            min is Int && max is Int -> scanner.searchIntRange(min, max, type, context, kinds, customFilter)
                            min is Long && max is Long -> scanner.searchLongRange(min, max, type, context, kinds, customFilter)
                            min is Float && max is Float -> scanner.searchFloatRange(min, max, type, context, kinds, customFilter)
                            min is Double && max is Double -> scanner.searchDoubleRange(min, max, type, context, kinds, customFilter)
                            else -> emptyList()
                        }
                    }
                    else -> when (val value = parseValue(text, type)) {
                        is Int -> scanner.searchInt(value, type, context, kinds, operator, customFilter)
                        is Long -> scanner.searchLong(value, type, context, kinds, operator, customFilter)
                        is Float -> scanner.searchFloat(value, type, context, kinds, operator, customFilter)
                        is Double -> scanner.searchDouble(value, type, context, kinds, operator, customFilter)
                        else -> emptyList()
                    }
                }
            }
            // Runs back on the lifecycle coroutine after withContext returns, so state changes
            // happen off the Default pool.
            matches.clear()
            matches.addAll(found)
            busy = false
        }
    }

    /**
     * Always passes "=" as the operator. The tests show that an operator written in the query
     * overrides it.
     */
    private fun refine(query: String) {
        if (query.isBlank()) return
        busy = true
        lifecycleScope.launch {
            val kept = withContext(Dispatchers.Default) {
                // Works on a snapshot of matches and the pid set by the last Search. It passes the
                // withContext scope to run.
                FilterMatchesTask(query, "=", matches.toList(), MemoryScanner(targetPid), this@MainActivity).run(this)
            }
            matches.clear()
            matches.addAll(kept)
            busy = false
        }
    }
}
