/*
 * Checks the JobStatuses and KitchenStatus helpers on their own: the order next gives, where each
 * chain stops by returning null, and the labels shown, including for unknown or null input.
 */
package com.jalriro.businessmanager.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The job (service shop) and kitchen status pipelines. */
class StatusesTest {
    @Test
    fun jobStatusesMoveFromReceivedToDeliveredThenStop() {
        // The sequence ends at the first null from next, so the list is exactly the chain
        // reachable from recu.
        val seen = generateSequence("recu") { JobStatuses.next(it) }.toList()
        assertEquals(listOf("recu", "en_cours", "pret", "livre"), seen)
        assertEquals(listOf("Reçu", "En cours", "Prêt", "Livré"), seen.map(JobStatuses::label))
        assertNull(JobStatuses.next("inconnu"))
        assertEquals("—", JobStatuses.label(null))
    }

    @Test
    fun kitchenStatusCyclesFromNewToReady() {
        assertEquals("en_cours", KitchenStatus.next(null))
        assertEquals("pret", KitchenStatus.next("en_cours"))
        assertNull(KitchenStatus.next("pret"))
        assertEquals("À préparer", KitchenStatus.label("nouveau"))
        assertEquals("En préparation", KitchenStatus.label("en_cours"))
    }
}
