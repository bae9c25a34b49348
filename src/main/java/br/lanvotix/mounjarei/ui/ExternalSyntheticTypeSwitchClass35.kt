package br.lanvotix.mounjarei.ui

import br.lanvotix.mounjarei.atualizacao.EstadoAtualizacao
import java.util.Objects

/**
 * Maps an EstadoAtualizacao to a case index; selector is the first case still allowed to match.
 */
public /* synthetic */ object `ProfileScreenKt$$ExternalSyntheticTypeSwitchClass35` {
    /**
     * Índice do primeiro caso (a partir de [selector]) cujo tipo casa com [it]:
     * -1 para null, -2 quando nenhum caso casa.
     */
    @JvmStatic
    public /* synthetic */ fun switchDispatch(
        it: Any?,
        selector: Int,
    ): Int {
        // Selector must be 0 to 3; anything else throws IndexOutOfBoundsException.
        Objects.checkIndex(selector, 4)
        if (it == null) {
            return -1
        }
        if (selector == 0 && it is EstadoAtualizacao.Disponivel) return 0
        // A higher selector skips earlier cases, so Disponivel with selector 1 returns -2.
        if ((selector == 0 || selector == 1) && it is EstadoAtualizacao.Baixando) return 1
        if (selector <= 2 && it is EstadoAtualizacao.Pronta) return 2
        return -2
    }

    /**
     * Índice do primeiro caso (a partir de [selector]) cujo tipo casa com [it]:
     * -1 para null, -2 quando nenhum caso casa.
     */
    @JvmStatic
    public /* synthetic */ fun `switchDispatch$1`(
        it: Any?,
        selector: Int,
    ): Int {
        // Selector runs 0 to 4; 4 means every case is past and yields -2.
        Objects.checkIndex(selector, 5)
        if (it == null) {
            return -1
        }
        if (selector == 4) {
            return -2
        }
        if (selector == 0 && it is EstadoAtualizacao.EmDia) return 0
        if (selector <= 1 && it is EstadoAtualizacao.Disponivel) return 1
        if (selector <= 2 && it is EstadoAtualizacao.Pronta) return 2
        // Falhou matches at any selector from 0 to 3.
        if (it is EstadoAtualizacao.Falhou) return 3
        return -2
    }
}
