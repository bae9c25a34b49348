/*
 * Hands Android app widget broadcasts to Glance, which renders and updates the widget declared
 * below.
 */
package br.lanvotix.mounjarei.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Receiver do widget de resumo.
 */
class ResumoWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Created each time the receiver is constructed, not shared between instances.
     */
    override val glanceAppWidget: GlanceAppWidget = ResumoWidget()
}
