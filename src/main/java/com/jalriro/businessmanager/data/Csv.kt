/*
 * Converts cell values to and from single CSV lines, with ';' as the default separator. row
 * escapes each cell and joins the cells with SEP, and parseLine splits a line back into trimmed
 * cells while honouring quotes. detectSep chooses a separator from a header line, and key reduces
 * header names to a comparable form. Nothing is shared between calls, and each call handles one
 * line.
 */
package com.jalriro.businessmanager.data

/** Petit helper CSV (séparateur « ; » par défaut). */
object Csv {
    const val SEP = ';'

    /** Échappe une cellule : entoure de guillemets si elle contient le
     *  séparateur, des guillemets ou un saut de ligne. Les guillemets
     *  internes sont doublés (convention RFC 4180). */
    fun escape(value: String?): String {
        val v = value ?: ""
        // Carriage returns also trigger quoting. For example, a;b becomes "a;b", and say "hi"
        // becomes "say ""hi""".
        return if (v.contains(SEP) || v.contains('"') || v.contains('\n') || v.contains('\r'))
            "\"" + v.replace("\"", "\"\"") + "\""
        else v
    }

    /** Joint une rangée de cellules avec le séparateur CSV standard. */
    fun row(vararg cells: Any?): String =
        cells.joinToString(SEP.toString()) { escape(it?.toString()) }

    /** Parse une ligne CSV en liste de cellules en tenant compte des
     *  guillemets. Réciproque de [row]. Trim des espaces autour. */
    fun parseLine(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var q = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' -> {
                    // Inside quotes, a doubled quote adds one literal quote and skips its partner;
                    // any other quote toggles the quoted state. For example, "a""b" yields a"b.
                    if (q && i + 1 < line.length && line[i + 1] == '"') { cur.append('"'); i++ } else q = !q
                }
                ch == sep && !q -> { out.add(cur.toString()); cur.setLength(0) }
                else -> cur.append(ch)
            }
            i++
        }
        // The last cell is added after the loop, so an empty line gives one empty cell and a
        // trailing separator gives a trailing empty cell.
        out.add(cur.toString())
        return out.map { it.trim() }
    }

    /** Détecte le séparateur le plus fréquent dans la ligne d'en-tête
     *  (« ; » en cas d'égalité). */
    fun detectSep(header: String): Char {
        val semi = header.count { it == ';' }
        val comma = header.count { it == ',' }
        // Ties, including zero of each, pick ';'. For example, a,b;c gives ';'.
        return if (semi >= comma) ';' else ','
    }

    /** Normalise un nom d'en-tête pour le matching tolérant : minuscules,
     *  sans accent, espaces → « _ ». « Prix de vente » → « prix_de_vente ». */
    fun key(h: String): String {
        val lower = h.trim().lowercase()
        val from = "éèêàâôîïûç"; val to = "eeeaaoiiuc"
        val noAccent = buildString {
            for (ch in lower) { val i = from.indexOf(ch); append(if (i >= 0) to[i] else ch) }
        }
        // Runs of any other characters, including unlisted accents, collapse to one underscore.
        // For example, Prix (FCFA) becomes prix_fcfa.
        return noAccent.replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }
}
