package valnorel

import java.io.File

/**
 * sortByDescending is stable, so files with equal timestamps keep their input order. Missing files
 * report 0 and come last.
 */
fun getFileNamesNewestFirst(fileList: List<File>): List<String> {
    // Creates a list of zipped pairs: FileName & LastModified value
    val nameTimestampPairList = ArrayList<Pair<String, Long>>()
    fileList.forEach { file ->
        nameTimestampPairList.add(Pair(file.name, file.lastModified()))
    }

    // Sorts the temp list pairs in descending order according to the LastModified value
    if (nameTimestampPairList.size > 1) {
        nameTimestampPairList.sortByDescending { it.second }
    }

    // Creates the final list with only the FileName values in the order from newest to oldest
    return nameTimestampPairList.map { it.first }
}
