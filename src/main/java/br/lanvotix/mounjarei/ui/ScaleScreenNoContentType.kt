package br.lanvotix.mounjarei.ui

/**
 * Returns null for every item, so all rows share one content type.
 */
public /* synthetic */ object `ScaleScreenKt$ScaleScreen$lambda$21$0$$inlined$items$default$1` : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
