package br.lanvotix.mounjarei.ui

public /* synthetic */ class `ScaleScreenKt$ScaleScreen$lambda$21$0$$inlined$items$default$3`(
    private val function: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Content type of the row at index; index must lie within items.
     */
    override operator fun invoke(index: Int): Any? = function(items[index])
}
