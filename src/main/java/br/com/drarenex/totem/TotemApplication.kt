package br.com.drarenex.totem

import android.app.Application
import br.com.drarenex.totem.di.ServiceLocator

/** Inicializa o [ServiceLocator] uma única vez por processo. */
class TotemApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
