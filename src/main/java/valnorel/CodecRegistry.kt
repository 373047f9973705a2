package valnorel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CodecRegistry {
    private val codecs: MutableList<CodecItem> = mutableListOf()

    fun loadCodecs(accountManager: AppDatabase) {
        // Returns at once; the codecs replace the list later on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(codecs) {
                codecs.clear()
                codecs.addAll(accountManager.codecsList)
            }
        }
    }

    fun getCodecs(): List<CodecItem> = synchronized(codecs) { codecs.toList() }
}
