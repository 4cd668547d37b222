/*
 * Callback contract with one method receiving a location plus address and fuel-state strings.
 */
package com.galnovo.fuel;

import android.location.Location;

interface AddressInterface {
    void getAddress(Location location, String locAddress, String city, String state, String postalCode, String country, String clickedAddressAbr, String currentFuelStateStr, String YesNo);
}
