/*
 * Has one value, so every place source is CitySearch.
 */
package com.dalbevio.beans;

/**
 * Where an outside place comes from. The name is used in the server's urls.
 */
public enum PlaceSource {
    CitySearch
}
