package br.lanvotix.mounjarei.data

import android.content.Context
import android.content.SharedPreferences
import br.lanvotix.mounjarei.body.Sex

/** Lê e grava o perfil no SharedPreferences "perfil". */
class ProfileStore(context: Context) {

    private val prefs = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)

    /**
     * O [Perfil] salvo, ou `null` se o onboarding ainda não foi respondido.
     *
     * Uma idade informada sem data é tratada como recém-conhecida e ancorada a este
     * momento: ela é dada como certa a partir daqui, sem chute sobre o passado.
     */
    fun load(): Perfil? {
        val codigoSexo = prefs.getInt(KEY_SEX, -1)
        val alturaCm = prefs.getInt(KEY_HEIGHT, 0)
        // The -1 and 0 defaults mean the key was never written. If either is missing, the profile
        // counts as not yet onboarded.
        if (codigoSexo < 0 || alturaCm <= 0) return null

        // A stored code that matches no Sex entry also gives null rather than a fallback.
        val sexo = Sex.entries.firstOrNull { it.code == codigoSexo } ?: return null
        val nascimento = prefs.getLong(KEY_NASCIMENTO, 0L).takeIf { it > 0L }
        val idade = prefs.getInt(KEY_AGE, 0).takeIf { it > 0 }
        // Sem idade de jeito nenhum, o perfil ainda precisa do onboarding.
        if (nascimento == null && idade == null) return null

        var informadaEm = prefs.getLong(KEY_IDADE_EM, 0L).takeIf { it > 0L }
        // This runs only when there is an age with no birth date and no timestamp. Now is saved as
        // the anchor, so later loads reuse it instead of moving it forward.
        if (nascimento == null && informadaEm == null) {
            informadaEm = System.currentTimeMillis()
            prefs.edit().putLong(KEY_IDADE_EM, informadaEm).apply()
        }

        return Perfil(
            sexo = sexo,
            alturaCm = alturaCm,
            nascimento = nascimento,
            idadeInformada = idade,
            idadeInformadaEm = informadaEm,
        )
    }

    /** Grava o perfil. */
    fun save(perfil: Perfil) {
        val edit = prefs.edit()
            .putInt(KEY_SEX, perfil.sexo.code)
            .putInt(KEY_HEIGHT, perfil.alturaCm)
        // A birth date takes precedence. Removing the age pair means load never sees both.
        if (perfil.nascimento != null) {
            // Com data de nascimento, a idade informada é apagada.
            edit.putLong(KEY_NASCIMENTO, perfil.nascimento)
                .remove(KEY_AGE)
                .remove(KEY_IDADE_EM)
        } else {
            // Sem data, a idade informada e a hora em que ela foi dada são um par.
            edit.remove(KEY_NASCIMENTO)
                .putInt(KEY_AGE, perfil.idadeInformada ?: 0)
                .putLong(KEY_IDADE_EM, perfil.idadeInformadaEm ?: System.currentTimeMillis())
        }
        edit.apply()
    }

    private companion object {
        const val KEY_SEX = "sexo"
        const val KEY_AGE = "idade"
        const val KEY_HEIGHT = "altura_cm"
        const val KEY_NASCIMENTO = "nascimento"
        const val KEY_IDADE_EM = "idade_informada_em"
    }
}
