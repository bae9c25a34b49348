/*
 * Tests the dose reminder. Saving a plan with the reminder switch on schedules an alarm. Firing
 * that alarm posts a notification with two snooze actions and schedules the next application, and
 * snoozing clears the notification and sets a new alarm. Other cases cover a fortnightly plan
 * fired with no application recorded, a save without notification permission, and the receiver
 * called with no saved plan. The shadow helpers are getters, so each read sees the current alarms
 * and notifications; the main looper must be idled after an alarm or pending intent is sent so the
 * receiver's work runs.
 */
package br.lanvotix.mounjarei

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import br.lanvotix.mounjarei.data.DoseStore
import br.lanvotix.mounjarei.data.PlanoDose
import br.lanvotix.mounjarei.data.Recorrencia
import br.lanvotix.mounjarei.notif.Lembrete
import br.lanvotix.mounjarei.notif.LembreteReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp") // ver DoseTest
class LembreteTest {
    @get:Rule
    val regra = createEmptyComposeRule()
    private val app get() = Aparelho.app
    /**
     * Evaluated on each access rather than stored, so a test never reads a stale list of scheduled
     * alarms.
     */
    private val alarmes get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.texto(chave: String) = extras.getCharSequence(chave).toString()
    private fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    /** Confere que há um alarme marcado para daqui a [minutos], contando desde [antes]. */
    private fun alarmeDaquiA(minutos: Int, antes: Long) = assertTrue(alarmes.scheduledAlarms.any {
        // The trigger minus the offset must fall between the moment before the action and now. For
        // example, with 60 minutes, a trigger at antes + 5 ms + 3,600,000 ms passes.
        it.triggerAtTime - minutos * 60_000L in antes..System.currentTimeMillis()
    })

    /** Abre o app e salva um combinado de 2,5 mg com o lembrete ligado. */
    private fun salvarPlanoComLembrete() = Aparelho.abrir().also {
        regra.onNode(hasText("Aplicação") and hasClickAction()).performClick()
        regra.onNodeWithText("Definir o combinado").performClick()
        regra.onNodeWithText("Dose").performTextReplacement("2,5")
        // Takes the only toggleable node on the form as the reminder switch; a second toggle would
        // make this lookup fail.
        regra.onNode(isToggleable()).performClick()
        regra.onNodeWithText("Salvar").performClick()
        regra.waitForIdle()
    }

    @Before
    fun antes() = Aparelho.preparar()

    @Test
    fun alarmeAvisaEAdiarUmaHoraFechaOAviso() {
        val tela = salvarPlanoComLembrete()
        // The manifest must register exactly one receiver for `LembreteReceiver`, otherwise the
        // alarm intent would reach nothing.
        assertEquals(1, app.packageManager.queryBroadcastReceivers(Intent(app, LembreteReceiver::class.java), 0).size)

        // Fires the alarm the save scheduled; the receiver's work runs only after the looper is
        // idled on the next line.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm()!!)
        ocioso()
        val aviso = avisos.single()
        assertEquals("Hoje é dia de aplicar", aviso.texto(Notification.EXTRA_TITLE))
        assertEquals("Sua dose combinada é de 2,5 mg.", aviso.texto(Notification.EXTRA_TEXT))
        assertEquals(listOf("Adiar 1 hora", "Adiar 2 horas"), aviso.actions.map { it.title.toString() })
        // After firing, the only scheduled alarm is the next application computed from the saved
        // plan with no last application, so the fired alarm does not linger.
        assertEquals(listOf(Lembrete.proximaAplicacao(DoseStore(app).load()!!, null)), alarmes.scheduledAlarms.map { it.triggerAtTime })

        val antes = System.currentTimeMillis()
        // Action 0 is "Adiar 1 hora"; sending its PendingIntent goes back through the receiver.
        aviso.actions[0].actionIntent.send()
        ocioso()
        alarmeDaquiA(60, antes)
        assertEquals(emptyList<Notification>(), avisos)
        tela.close()
    }

    @Test
    fun alarmeDeIntervaloSemAplicacaoMarcaOProximoDepoisDeAgora() {
        // Saves the plan directly and calls `reagendar`, skipping the UI. The test then only
        // requires the alarm rescheduled after firing to be later than now.
        DoseStore(app).save(PlanoDose.PADRAO.copy(doseMg = 5.0, recorrencia = Recorrencia.QUINZENAL, lembrete = true, horaLembrete = 0))
        Lembrete.reagendar(app)
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm()!!)
        ocioso()
        assertTrue(alarmes.scheduledAlarms.single().triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun salvarComLembreteSemPermissaoPedeANotificacao() {
        // Denied before the screen opens, so saving with the reminder on must ask for the
        // permission and still store the plan, as checked below.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val tela = salvarPlanoComLembrete()
        tela.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        assertEquals(2.5, DoseStore(app).load()!!.doseMg, 0.0)
        tela.close()
    }

    @Test
    fun receptorSemPlanoAvisaGenericoEAdiaDuasHoras() {
        // With no plan saved, the receiver posts a generic text and schedules no follow-up alarm.
        LembreteReceiver().onReceive(app, Intent(app, LembreteReceiver::class.java))
        assertEquals("Abra o app para registrar a aplicação.", avisos.single().texto(Notification.EXTRA_TEXT))
        assertEquals(0, alarmes.scheduledAlarms.size)

        val antes = System.currentTimeMillis()
        // A snooze intent carrying 120 minutes schedules an alarm two hours out and removes the
        // posted notification.
        LembreteReceiver().onReceive(app, Intent(Lembrete.ACAO_ADIAR).putExtra(Lembrete.EXTRA_MINUTOS, 120))
        alarmeDaquiA(120, antes)
        assertEquals(0, avisos.size)
    }
}
