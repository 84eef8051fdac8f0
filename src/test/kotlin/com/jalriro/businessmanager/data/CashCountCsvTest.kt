package com.jalriro.businessmanager.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** The cash count's total and the CSV line format that import and export rest on. */
class CashCountCsvTest {
    @Test
    fun cashCountAddsEveryDenominationWithoutIntOverflow() {
        val count = CashCount(bills10000 = 3, bills5000 = 1, bills2000 = 1, bills1000 = 1, coins500 = 1,
            coins200 = 1, coins100 = 1, coins50 = 1, coins25 = 2, coins10 = 1, coins5 = 1)
        assertEquals(38_915L, count.total)
        assertEquals(3_000_000_000L, CashCount(bills10000 = 300_000).total)
    }

    @Test
    fun rowAndParseLineRoundTripQuotedCells() {
        val line = Csv.row("Riz; 5kg", "say \"hi\"", null, 1500)
        assertEquals("\"Riz; 5kg\";\"say \"\"hi\"\"\";;1500", line)
        assertEquals(listOf("Riz; 5kg", "say \"hi\"", "", "1500"), Csv.parseLine(line, ';'))
        assertEquals(listOf("a", "b", ""), Csv.parseLine(" a , b ,", ','))
    }

    @Test
    fun separatorAndHeaderKeysAreDetectedTolerantly() {
        assertEquals(',', Csv.detectSep("nom,prix;stock,unite"))
        assertEquals(';', Csv.detectSep("nom"))
        assertEquals("prix_de_vente", Csv.key(" Prix de vente "))
        assertEquals("prix_fcfa", Csv.key("Prix (FCFA)"))
        assertEquals("telephone", Csv.key("Téléphone"))
    }
}
