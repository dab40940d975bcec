/*
 * Callbacks for the profile screen. ProfilePresenter sends the whole profile in one call, may then
 * ask for a missing vehicle color or gender, and reports load and logout failures and the move to
 * the splash screen.
 */
package com.quaderio.ui.profile

interface ProfileView {
    /**
     * The counter, rating and color are never null: the presenter substitutes "0", "0" and "".
     * Gender arrives as "" when unset.
     */
    fun showDriverInfo(
            driverId: String?,
            driverName: String?,
            driverProfileImageUrl: String?,
            driverEmail: String?,
            driverPhone: String?,
            driverPermissionNumber: String?,
            driverLicensePlate: String?,
            driverVehicleModel: String?,
            driverVehicleYear: String?,
            driverFinishedRidesCounter: String,
            driverRatingAvarage: String,
            vehicleColor: String,
            driverService: String?,
            gender: String)

    /**
     * The presenter calls this only when at least one of the two flags is true.
     */
    fun showMissingInfoDialog(isVehicleColorMissing: Boolean, isGenderMissing: Boolean)

    fun showLoadInfoError()

    fun showLogOutError()

    fun navigateToSplash()
}
