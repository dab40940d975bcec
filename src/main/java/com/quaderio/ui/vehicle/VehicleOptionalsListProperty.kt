/*
 * Implements a bound, no-argument mutable property reference for one Vehicle. It reads and writes
 * vehicleOptionalsList directly, and reports Vehicle as owner along with the getter's JVM
 * signature.
 */
package com.quaderio.ui.vehicle

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to Vehicle.vehicleOptionalsList
internal class VehicleOptionalsListProperty(private val vehicle: Vehicle): MutablePropertyReference0(vehicle){
    override fun get(): Any? {
        return vehicle.vehicleOptionalsList
    }
    /**
     * Any value that is not an ArrayList, null included, makes this cast throw.
     */
    override fun set(value: Any?) {
        vehicle.vehicleOptionalsList = value as java.util.ArrayList<*>
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Vehicle::class.java)
    }

    override fun getSignature(): String {
        return "getVehicleOptionalsList()Ljava/util/ArrayList;"
    }

    override val name: String get() {
        return "vehicleOptionalsList"
    }

}
