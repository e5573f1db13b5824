package com.eldafen.app.ui.seraphim

import androidx.compose.runtime.MutableState
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.engine.seraphim.SeraphimScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runSeraphimScan(
    scanner: SeraphimScanner,
    findings: MutableState<List<SeraphimFinding>>,
) {
    // The scan runs on the Default pool; findings is assigned only once the whole list is
    // returned.
    findings.value = withContext(Dispatchers.Default) { scanner.scanInBackground() }
}
