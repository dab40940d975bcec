/*
 * Exposes the appRoomDatabase property of a SplashPresenter as a Kotlin mutable property
 * reference, reading and writing it by casting the stored receiver back to SplashPresenter.
 */
package com.quaderio.ui.splash

import com.quaderio.data.db.AppRoomDatabase
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

@Suppress("unused", "SpellCheckingInspection")
internal class AppRoomDatabaseReference(receiver: SplashPresenter) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as SplashPresenter).appRoomDatabase

    /**
     * The non-nullable cast means a null or a non-AppRoomDatabase value throws instead of being
     * stored.
     */
    override fun set(value: Any?) {
        (receiver as SplashPresenter).appRoomDatabase = value as AppRoomDatabase
    }

    override fun getOwner(): KDeclarationContainer = SplashPresenter::class

    override fun getSignature(): String = "getAppRoomDatabase()Lcom/quaderio/data/db/AppRoomDatabase;"

    override val name: String get() = "appRoomDatabase"
}
