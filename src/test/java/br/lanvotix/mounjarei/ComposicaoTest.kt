/*
 * Covers body composition in two ways. One test calls BodyCompositionCalculator directly: it
 * checks that the derived masses agree with the percentages and that zero or out-of-range
 * impedance yields null. The other runs a ScaleViewModel without a saved profile, feeds it a fake
 * final scale frame and checks that only the weight is stored.
 */
package br.lanvotix.mounjarei

import android.os.Looper
import br.lanvotix.mounjarei.Aparelho.app
import br.lanvotix.mounjarei.body.BodyCompositionCalculator
import br.lanvotix.mounjarei.body.Person
import br.lanvotix.mounjarei.body.Sex
import br.lanvotix.mounjarei.data.MeasurementStore
import br.lanvotix.mounjarei.substitutos.BalancaFalsa
import br.lanvotix.mounjarei.ui.ScaleViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposicaoTest {

    @Test
    fun calculaSoComImpedanciaEEntradaValida() {
        val pessoa = Person(Sex.FEMININO, 40, 165)
        // 80 kg at 500 Ω must give a result; e.g. a 30% fat share must give fatMassKg 24.0 and
        // leanMassPercent = leanMassKg / 80 × 100.
        val c = BodyCompositionCalculator.calculate(pessoa, 80.0, 500f)
        assertNotNull(c)
        assertTrue(c!!.bodyFatPercent in 20.0..60.0)
        assertEquals(80.0 * c.bodyFatPercent / 100, c.fatMassKg, 1e-9)
        assertEquals(c.leanMassKg / 80.0 * 100, c.leanMassPercent, 1e-9)
        // Zero impedance means no reading, so no composition.
        assertNull(BodyCompositionCalculator.calculate(pessoa, 80.0, 0f))
        // Fora do que a biblioteca aceita (impedância de 50 Ω): sem composição.
        assertNull(BodyCompositionCalculator.calculate(pessoa, 80.0, 50f))
    }

    @Test
    fun semPerfilSalvaSoOPeso() {
        // No profile is saved, so there is no sex, height or age to compute a composition from.
        Aparelho.preparar(comPerfil = false)
        val balanca = ScaleViewModel(app)
        balanca.start()
        // Runs the main-thread work queued by start() before the scale frame is announced.
        shadowOf(Looper.getMainLooper()).idle()
        // A final frame of 80.4 kg with 500 Ω impedance is still stored without composition, since
        // there is no profile.
        BalancaFalsa.anunciar(app, BalancaFalsa.frameV2(80.4, 500.0, final = true))
        shadowOf(Looper.getMainLooper()).idle()
        val salva = MeasurementStore(app).loadAll().single()
        assertEquals(80.4, salva.weightKg, 0.0)
        assertNull(salva.composition)
    }
}
