package br.lanvotix.mounjarei.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o alarme do [Lembrete] e as ações "Adiar" da notificação.
 */
class LembreteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Lembrete.ACAO_ADIAR) {
            Lembrete.adiarPara(context, intent.getIntExtra(Lembrete.EXTRA_MINUTOS, 60))
        } else {
            // Alarme do dia: avisa e já marca o próximo.
            Lembrete.notificar(context)
            Lembrete.reagendar(context, disparou = true)
        }
    }
}
