package valnorel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CodecRegistry {
    private val codecs: MutableList<CodecItem> = mutableListOf()

    fun loadCodecs(accountManager: AccountManager3) {
        // Returns at once; the codecs are appended later on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            this@CodecRegistry.codecs.addAll(accountManager.codecsList)
        }
    }

    fun getCodecs(): List<CodecItem> = codecs
}
