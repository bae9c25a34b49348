package br.lanvotix.mounjarei.notif

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import br.lanvotix.mounjarei.MainActivity
import br.lanvotix.mounjarei.R
import br.lanvotix.mounjarei.data.AplicacaoStore
import br.lanvotix.mounjarei.data.DoseStore
import br.lanvotix.mounjarei.data.PlanoDose
import java.util.Calendar

/**
 * Avisa que hoje é dia de aplicar, com um alarme no horário marcado.
 */
object Lembrete {

    private const val CANAL = "aplicacao2"
    private const val CANAL_ANTIGO = "aplicacao"
    private const val CODIGO = 4201
    private const val CODIGO_ADIADO = 4202

    const val ACAO_ADIAR = "br.lanvotix.mounjarei.ADIAR"
    const val EXTRA_MINUTOS = "minutos"

    /**
     * Cancela o aviso anterior e marca o próximo, se houver algum. Quando o alarme acabou de
     * [disparar] sem nenhuma aplicação registrada, o intervalo conta a partir de agora.
     */
    fun reagendar(context: Context, disparou: Boolean = false) {
        val plano = DoseStore(context).load()
        val gerenciador = context.getSystemService(AlarmManager::class.java) ?: return
        // The same request code and the same intent give back the same PendingIntent, so the
        // cancel below matches the alarm set on an earlier call.
        val aviso = PendingIntent.getBroadcast(
            context,
            CODIGO,
            Intent(context, LembreteReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Cancela o alarme marcado antes.
        gerenciador.cancel(aviso)

        // The cancel runs before this check, so turning the reminder off or having no plan leaves
        // no alarm pending.
        if (plano == null || !plano.lembrete) return

        val ultima = AplicacaoStore(context).loadAll().firstOrNull()?.timestamp
            ?: System.currentTimeMillis().takeIf { disparou }
        gerenciador.set(
            AlarmManager.RTC_WAKEUP,
            proximaAplicacao(plano, ultima),
            aviso
        )
    }

    /**
     * Quando é a próxima aplicação, contando a partir de agora.
     *
     * Pelo dia da semana, é o mais próximo dos dias escolhidos. Por intervalo,
     * soma o intervalo à última aplicação até cair num momento que ainda não
     * passou. Sem nenhuma aplicação, é o horário de hoje, ou agora se ele já
     * passou.
     */
    fun proximaAplicacao(plano: PlanoDose, ultimaAplicacao: Long?, agora: Long = System.currentTimeMillis()): Long {
        if (plano.recorrencia.porDiaDaSemana) {
            // Sem dia escolhido, cai no domingo pra nunca ficar sem alarme.
            val dias = plano.diasDaSemana.ifEmpty { setOf(Calendar.SUNDAY) }
            return dias.minOf { proximoNoDia(it, plano.horaLembrete, plano.minutoLembrete, agora) }
        }

        if (ultimaAplicacao == null) {
            val hoje = noHorario(agora, plano.horaLembrete, plano.minutoLembrete)
            // When today's time has already passed and nothing is recorded, this returns now, so
            // the alarm fires right away.
            return if (hoje > agora) hoje else agora
        }

        val quando = Calendar.getInstance().apply {
            timeInMillis = noHorario(ultimaAplicacao, plano.horaLembrete, plano.minutoLembrete)
        }
        // The do-while always adds at least one interval, so the result is later than now.
        // intervaloEfetivo must be at least 1, or the loop never ends. For example, with the last
        // dose on day 1 at 09:00, an interval of 7 and now on day 20, it steps to days 8, 15 and
        // 22 at 09:00.
        do {
            quando.add(Calendar.DAY_OF_YEAR, plano.intervaloEfetivo)
        } while (quando.timeInMillis <= agora)
        return quando.timeInMillis
    }

    /** O próximo dia da semana dado, no horário marcado, depois de agora. */
    fun proximoNoDia(diaDaSemana: Int, hora: Int, minuto: Int, agora: Long): Long {
        val quando = Calendar.getInstance().apply {
            timeInMillis = noHorario(agora, hora, minuto)
        }
        // The +7 keeps the value from 0 to 6, because % on a negative number stays negative. For
        // Monday (2) seen from Friday (6), (2-6+7)%7 = 3.
        val falta = (diaDaSemana - quando.get(Calendar.DAY_OF_WEEK) + 7) % 7
        // On the same weekday, if the time has already passed, this moves a week ahead instead of
        // returning a moment in the past.
        quando.add(Calendar.DAY_OF_YEAR, if (falta == 0 && quando.timeInMillis <= agora) 7 else falta)
        return quando.timeInMillis
    }

    /**
     * Seconds and milliseconds are zeroed, so alarms land on the exact minute.
     */
    private fun noHorario(quando: Long, hora: Int, minuto: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = quando
            set(Calendar.HOUR_OF_DAY, hora)
            set(Calendar.MINUTE, minuto)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    fun criarCanal(context: Context) {
        val canal = NotificationChannel(
            CANAL,
            "Dia da aplicação",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Lembra você no dia de aplicar."
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 250, 150, 250)
        }
        val gerenciador = context.getSystemService(NotificationManager::class.java) ?: return
        gerenciador.createNotificationChannel(canal)
        // Apaga o canal antigo.
        runCatching { gerenciador.deleteNotificationChannel(CANAL_ANTIGO) }
    }

    /** Ação da notificação que adia o aviso por alguns minutos. */
    private fun adiar(context: Context, minutos: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            CODIGO_ADIADO + minutos,
            Intent(context, LembreteReceiver::class.java).apply {
                // Each delay uses its own request code (4262 and 4322), so the two actions don't
                // overwrite each other's extras.
                action = ACAO_ADIAR
                putExtra(EXTRA_MINUTOS, minutos)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Marca um aviso para daqui a alguns minutos, sem mexer no alarme já marcado. */
    fun adiarPara(context: Context, minutos: Int) {
        val gerenciador = context.getSystemService(AlarmManager::class.java) ?: return
        // CODIGO_ADIADO differs from CODIGO, so this alarm doesn't replace the one set by
        // reagendar.
        val aviso = PendingIntent.getBroadcast(
            context,
            CODIGO_ADIADO,
            Intent(context, LembreteReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The Long multiply avoids Int overflow. For 60 minutes it gives 3,600,000 ms.
        gerenciador.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + minutos * 60_000L,
            aviso
        )
        // This closes the notification that is showing now, since notificar posts it under CODIGO.
        runCatching { NotificationManagerCompat.from(context).cancel(CODIGO) }
    }

    fun notificar(context: Context) {
        criarCanal(context)

        val aberto = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val doseMg = DoseStore(context).load()?.doseMg
        // A missing dose or a dose of 0 shows the generic text. The dot-to-comma swap turns 2.5
        // into "2,5".
        val corpo = if (doseMg != null && doseMg > 0.0) {
            "Sua dose combinada é de ${doseMg.toString().replace('.', ',')} mg."
        } else {
            "Abra o app para registrar a aplicação."
        }

        val aviso = NotificationCompat.Builder(context, CANAL)
            .setSmallIcon(R.drawable.ic_lembrete)
            .setContentTitle("Hoje é dia de aplicar")
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setContentIntent(aberto)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_lembrete, "Adiar 1 hora", adiar(context, 60))
            .addAction(R.drawable.ic_lembrete, "Adiar 2 horas", adiar(context, 120))
            .build()

        runCatching { NotificationManagerCompat.from(context).notify(CODIGO, aviso) }
            .onFailure { Log.w("Mounjarei", "Não consegui notificar", it) }
    }
}
