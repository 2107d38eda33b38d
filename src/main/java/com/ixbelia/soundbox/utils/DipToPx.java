package com.ixbelia.soundbox.utils;

/**
 * DensityUtil's dp/px conversions under the name SettingActivity uses.
 */
public class DipToPx extends DensityUtil {
}
