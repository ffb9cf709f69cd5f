/*
 * Loads a verb list from an app asset. It first undoes a byte-wise XOR over the raw bytes, then
 * parses the result as CSV, and finally groups the rows into a VerbSet keyed by the capitalised
 * first letter of each infinitive. read is the only entry point, and it returns null if any step
 * throws.
 */
package com.jalvarel.deuverben.model

import com.opencsv.CSVReader
import com.opencsv.CSVReaderBuilder
import com.jalvarel.deuverben.DeuVerbenApp
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import kotlin.experimental.xor

class VerbModelReader(val filename: String) {
    fun read(): VerbSet? {
        var reader: Reader? = null
        var csvReader: CSVReader? = null
        try {
            val resources = DeuVerbenApp.applicationContext().resources
            val inputStream = resources.assets.open("${filename}.dat")
            var data = inputStream.readBytes()

            // Простое шифрование
            val key = 0xABCD2511
            for ((index, byte) in data.withIndex()) {
                // The shift cycles through 0, 8, 16 and 24 as index%4 advances, so bytes 0 and 4
                // use the key's lowest byte and byte 3 uses its highest; applying the same XOR a
                // second time restores the input.
                val k = ((key shr ((index%4)*8)) and 0xFF).toByte()
                data[index] = byte xor k
            }

            // No charset is given, so the platform default is used to turn the decoded bytes into
            // text.
            reader = InputStreamReader(ByteArrayInputStream(data))

            val set = VerbSet(filename)
            csvReader = CSVReaderBuilder(reader)
                .withSkipLines(1)
                .build()
            // A row with fewer than ten columns, or a non-integer in column 6, throws and makes
            // the whole read return null; column 6 and a non-empty column 7 count as true only
            // when they equal 1.
            for (line in csvReader.readAll()) {
                val verb = Verb(
                    line[2],
                    line[3],
                    line[4],
                    line[5],
                    line[1],
                    line[0],
                    Integer.parseInt(line[6]) == 1,
                    if (line[7].isNotEmpty())  Integer.parseInt(line[7]) == 1 else false,
                    line[8],
                    line[9])
                // For an infinitive such as gehen the key is G; an empty infinitive throws here.
                val key = Character.toUpperCase(verb.infinitive[0]).toString()
                if (!set.verbs.containsKey(key)) {
                    set.verbs[key] = ArrayList()
                }
                set.verbs[key]!!.add(verb)
            }
            return set
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
                csvReader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return null
    }
}
