package com.mm.neopanicguard.neopg.mask.weather

/**
 * One place found by GetCityApi; name is the city's name.
 */
class CityResponse {
    var name: String = ""
}
