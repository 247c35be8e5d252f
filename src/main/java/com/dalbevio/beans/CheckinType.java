/*
 * Jackson reads and writes these by their exact names.
 */
package com.dalbevio.beans;

/**
 * Whether a check-in was made at the place itself or from elsewhere.
 */
public enum CheckinType {
    OnSite,
    OffSite
}
