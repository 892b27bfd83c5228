/*
 * newCameraPosition here never throws, while Play services' version throws until the maps library
 * is initialized.
 */
package com.syterex.stubs

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the map renderer's [CameraUpdateFactory] under Robolectric, where Play services never
 * initializes it: the update only wraps its target, since no map becomes ready to apply it. Members
 * the app never calls keep failing as uninitialized. Registered in src/test/resources/robolectric.properties.
 */
@Implements(value = CameraUpdateFactory::class, isInAndroidSdk = false)
class ShadowCameraUpdateFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun newCameraPosition(position: CameraPosition): CameraUpdate =
            CameraUpdate::class.java.getDeclaredConstructor(IObjectWrapper::class.java)
                .apply { isAccessible = true }
                .newInstance(ObjectWrapper.wrap(position))
    }
}
