/*
 * A typed view over a Veiculo ParseObject: the getters read its columns on every access, and the
 * setters write straight into the object, so nothing is stored until the caller saves parseObject.
 */
package com.quaderio.ui.vehicle

import com.parse.ParseObject

/**
 * The driver's vehicle: a row of `Veiculo` (placa, modelo, ano, cor: String; opcionais: Array),
 * the Taxista's `veiculo` pointer.
 */
class Vehicle(val parseObject: ParseObject) {

    val licensePlate: String? get() = parseObject.getString("placa")

    val model: String? get() = parseObject.getString("modelo")

    /**
     * Read with get and toString, so a non-string value still yields text.
     */
    val year: String? get() = parseObject.get("ano")?.toString()

    var color: String
        get() = parseObject.getString("cor") ?: ""
        set(value) = parseObject.put("cor", value)

    /**
     * The getter returns a new copy, so changing that list does not touch the object; assign the
     * property to store a list.
     */
    var vehicleOptionalsList: java.util.ArrayList<*>
        get() = java.util.ArrayList(parseObject.getList<Any>("opcionais") ?: emptyList())
        set(value) = parseObject.put("opcionais", value)
}
