/*
 * Declares an empty class with no fields or methods.
 */
package com.ixbelia.fplay.device;

public class DeviceConfig {
}
