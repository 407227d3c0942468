/*
 * Chooses hardware decoder and encoder options from device identity. It reads Android system
 * properties through reflection and matches them by substring against fixed tables. Every lookup
 * caches a property in sSystemPropertyMap, so each key is read from the system at most once per
 * process. The public methods return command-line style fragments (" -hw  ", " -dpixfmt nv12", "
 * nv12 "), an encoder name, or a bitrate scaled for certain chips.
 */
package com.zalsaza.mediarecord2;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class HWUtils {
    public enum Decoder {
        UNKNOWN,
        NONE,
        OMX,
        MEDIACODEC,
        ALL,
    };

	/**
	 * One table row: if the system property named by key contains any string in list, the row's
	 * dec applies.
	 */
	private static class EnDecoderBySOC {
		public final String key;
		public final Decoder dec;
		public final String[] list;

		public EnDecoderBySOC(final String key, final Decoder dec, final String[] list) {
			this.key = key;
			this.dec = dec;
			this.list = list;
		}
	}

	/**
	 * One device row: prop is matched as a substring of the property named by key. pixfmt is the
	 * pixel format to use, and bitZoom and filterBitZoom are bitrate multipliers.
	 */
	private static class HWInfo{
		public final String key;
		public final String prop;
		public final String pixfmt;
		public final float bitZoom;
		public final float filterBitZoom;

		public HWInfo(final String key, final String prop, final String pixfmt, final float bitZoom, final float filterBitZoom) {
			this.key = key;
			this.prop = prop;
			this.pixfmt = pixfmt;
			this.bitZoom = bitZoom;
			this.filterBitZoom = filterBitZoom;
		}
	}

	/**
	 * Both lists are empty, so checkInValidDecoderDevice and checkInValidEncoderDevice return
	 * false and hardware decoding and encoding are always chosen.
	 */
	private static final EnDecoderBySOC[] sIvalidDecoderDevBySOCList = {
	};

	private static final EnDecoderBySOC[] sIvalidEncoderDevBySOCList = {
	};

	/**
	 * The first matching row wins, so rows are ordered NONE, then OMX, then ALL. Matching is by
	 * substring: platform "msm8960" hits the ALL row, and "tegra3" already matches "tegra".
	 */
	private static final EnDecoderBySOC[] sDecoderBySOCList = {
		// key, decoder, SOC list
		new EnDecoderBySOC("ro.product.brand", Decoder.NONE, new String[] {
			"SEMC",
		}),

		new EnDecoderBySOC("ro.board.platform", Decoder.NONE, new String[] {
			"msm7627","msm7627a", "mt6589"
		}),
		new EnDecoderBySOC("ro.board.platform", Decoder.OMX, new String[] {
			"omap3",
			"rockchip", "rk29", "msm7630",
			"s5pc",
			"montblanc", "exdroid"
		}),
		new EnDecoderBySOC("ro.hardware", Decoder.OMX, new String[] {
			"sun6i"
		}),

		new EnDecoderBySOC("ro.board.platform", Decoder.ALL, new String[] {
		 	"omap4",
			"tegra", "tegra3",
            "msm8660", "exynos4","exynos5", "rk30", "rk31", "mv88de3100", "msm8960"
		}),

		new EnDecoderBySOC("ro.hardware", Decoder.ALL, new String[] {
			"mt83"
		}),
	};

	/**
	 * The qcom row has an empty pixfmt, so the pixel-format getters skip it and only its bitrate
	 * factors apply. The other rows have bitZoom 1.0, so getEncoderBitrate skips them.
	 */
	private static final HWInfo[] sDevDefalutPixfmtList = {
			new HWInfo("ro.hardware", "qcom", "", 3.5f, 1.1f),
			new HWInfo("ro.hardware", "mt6795", "yuv420p", 1.0f, 1.0f),
			new HWInfo("ro.hardware", "mt6582", "yuv420p", 1.0f, 1.0f),
			new HWInfo("ro.board.platform", "tegra", "yuv420p", 1.0f, 1.0f),
	};

    /**
     * On JellyBean MR2 or later this returns ALL without reading any property. Otherwise it scans
     * sDecoderBySOCList and returns UNKNOWN if nothing matches.
     */
    private static Decoder getDecoderFromDevice()
    {
        if (!SysUtil.isJellyBeanMR2OrLater()) {
            for (EnDecoderBySOC decBySOC: sDecoderBySOCList) {
                String property = sSystemPropertyMap.get(decBySOC.key);
                if (property == null) {
                    property = getSystemProperty(decBySOC.key, "none");
                    sSystemPropertyMap.put(decBySOC.key, property);
                }
                if (property != null) {
                    for (String SOC: decBySOC.list) {
                        if (property.contains(SOC)) {
                            return decBySOC.dec;
                        }
                    }
                }
            }
            return Decoder.UNKNOWN;
        } else {
            return Decoder.ALL;
        }
    }

    /**
     * Calls the hidden static SystemProperties.get(String, String) by reflection. The receiver is
     * ignored because the method is static, and any exception leaves defValue as the result.
     */
    private static String getSystemProperty(String propName, String defValue) {
        String value = defValue;

        try {
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            Class<?> SystemProperties = classLoader.loadClass("android.os.SystemProperties");

            //Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = { String.class, String.class };

            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = { propName, defValue };
			Log.d("getSystemProperty", "------------------" + get.invoke(SystemProperties, params));
			value = (String) get.invoke(SystemProperties, params);
        } catch (Exception e) {
            // fall back to the default value
        }
        return value;
    }

    private static final HashMap<String, String> sSystemPropertyMap = new HashMap<String, String>();

	private static boolean checkInValidDecoderDevice() {
		for (EnDecoderBySOC decBySOC: sIvalidDecoderDevBySOCList) {
			String property = sSystemPropertyMap.get(decBySOC.key);
			if (property == null) {
				property = getSystemProperty(decBySOC.key, "none");
				sSystemPropertyMap.put(decBySOC.key, property);
			}

			if (property != null) {
				for (String SOC: decBySOC.list) {
					if (property.contains(SOC)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean checkInValidEncoderDevice() {
		for (EnDecoderBySOC decBySOC: sIvalidEncoderDevBySOCList) {
			String property = sSystemPropertyMap.get(decBySOC.key);
			if (property == null) {
				property = getSystemProperty(decBySOC.key, "none");
				sSystemPropertyMap.put(decBySOC.key, property);
			}

			if (property != null) {
				for (String SOC: decBySOC.list) {
					if (property.contains(SOC)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Example: ro.hardware "mt6795" yields " -dpixfmt yuv420p". A device that matches no row with
	 * a non-empty pixfmt gets nv12.
	 */
	public static String getDecoderDefaultPixfmt() {
		for (HWInfo dev : sDevDefalutPixfmtList) {
			String property = sSystemPropertyMap.get(dev.key);
			if (property == null) {
				property = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, property);
			}

			if (property != null) {
				if (!TextUtils.isEmpty(dev.pixfmt) && property.contains(dev.prop))
					return " -dpixfmt " + dev.pixfmt;
			}
		}
		return " -dpixfmt nv12";
	}

	/**
	 * Same matching as getDecoderDefaultPixfmt, but it returns the bare format padded with spaces.
	 */
	public static String getEncoderDefaultPixfmt() {
		for (HWInfo dev: sDevDefalutPixfmtList) {
			String property = sSystemPropertyMap.get(dev.key);
			if (property == null) {
				property = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, property);
			}

			if (property != null) {
				if (!TextUtils.isEmpty(dev.pixfmt) && property.contains(dev.prop))
					return " " + dev.pixfmt + " ";
			}
		}
		return " nv12 ";
	}

	public static String getDefaultDecoder() {
		if (checkInValidDecoderDevice()) {
			return "";
		} else {
			return " -hw  ";
		}
	}

	public static String getDefaultEncoder() {
		if (checkInValidEncoderDevice()) {
			return "libx264"; // use cpu
		} else {
			return "h264hwencoder";
		}
	}

	/**
	 * Only rows with bitZoom above 1.0 count, and today that is only qcom. Example: 1000000 on
	 * qcom becomes 3500000, or 1100000 when hasFilter is true. Any other device gets the input
	 * back unchanged.
	 */
	public static int getEncoderBitrate(int encodedBitrate, boolean hasFilter) {
		for (HWInfo dev : sDevDefalutPixfmtList) {
			String property = sSystemPropertyMap.get(dev.key);
			if (property == null) {
				property = getSystemProperty(dev.key, "none");
				sSystemPropertyMap.put(dev.key, property);
			}
			Log.d("getSystemProperty", "------------------" + property);
			if (property != null) {
				if (!hasFilter) {
					if (dev.bitZoom > 1.0f && property.contains(dev.prop)) {
						return (int) (encodedBitrate * dev.bitZoom);
					}
				} else {
					if (dev.bitZoom > 1.0f && property.contains(dev.prop)) {
						return (int) (encodedBitrate * dev.filterBitZoom);
					}
				}
			}
		}

		return encodedBitrate;
	}
}
