package com.syterex.app

import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.ParameterizedType

/**
 * The app's own singleton of type [T] from its Hilt graph. Tests are compiled without kapt, so an
 * @EntryPoint declared here would not join the component; the singleton component's provider of
 * [T] is read instead.
 */
inline fun <reified T> appGraph(): T {
    val component = ApplicationProvider.getApplicationContext<SyteRexApp>().generatedComponent()
    val field = component.javaClass.declaredFields.single {
        (it.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() == T::class.java
    }
    return (field.apply { isAccessible = true }.get(component) as javax.inject.Provider<*>).get() as T
}
