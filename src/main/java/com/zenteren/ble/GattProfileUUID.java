/*
 * Holds Bluetooth GATT 16-bit short codes as full 128-bit java.util.UUID constants, grouped into
 * services, attribute types, characteristics, descriptors and presentation-format units. Each
 * constant is built the same way: To128 splices a four-hex-digit code into the Bluetooth Base UUID
 * string, and UUID.fromString parses the result. All constants are static finals, set once when
 * the class is first initialized, in the order they are declared. None of them reads another, so
 * their order has no effect. To128 is public, so callers can build the string form of any other
 * short code the same way.
 */
package com.zenteren.ble;

import java.util.UUID;

/**
 * Any failure while building these constants happens during class initialization. An
 * IllegalArgumentException thrown by UUID.fromString in a field initializer surfaces as
 * ExceptionInInitializerError on the first use of the class. Every later use then fails with
 * NoClassDefFoundError, so one bad code disables every constant, not just its own field.
 */
public class GattProfileUUID {
    //=======================================================================
    //                     The GATT predefined UUIDs
    //=======================================================================
    public static final String To128(String U16) {
        // Builds the canonical 36-character form by placing the short code in the last four digits
        // of the first group: To128("180F") gives "0000180F-0000-1000-8000-00805F9B34FB". The code
        // is expected to be exactly four hex digits so that the first group comes out as eight,
        // and nothing here checks that. A null argument becomes "0000null-..." and is rejected
        // only later, when UUID.fromString throws on the non-hex characters. The string keeps the
        // caller's letter case and an uppercase suffix, while UUID.toString prints lowercase, so
        // compare parsed UUID values, not these strings.
        return "0000" + U16 + "-0000-1000-8000-00805F9B34FB";
    }

    //==== Services UUIDs ========
    public static final UUID SERV_GAP_UUID = UUID.fromString(To128("1800"));
    /**
     * Service codes in the 0x18xx range. Each becomes a UUID whose most significant 64 bits are
     * 0x0000XXXX00001000 and whose least significant 64 bits are always 0x800000805F9B34FB. For
     * example, SERV_GATT_UUID parses from "00001801-0000-1000-8000-00805F9B34FB" to most
     * significant bits 0x0000180100001000.
     */
    public static final UUID SERV_GATT_UUID = UUID.fromString(To128("1801"));
    public static final UUID SERV_IMMEDIATE_ALERT_UUID = UUID.fromString(To128("1802"));
    public static final UUID SERV_LINK_LOSS_UUID = UUID.fromString(To128("1803"));
    public static final UUID SERV_TX_PWR_LEVEL_UUID = UUID.fromString(To128("1804"));
    public static final UUID SERV_CURRENT_TIME_UUID = UUID.fromString(To128("1805"));
    public static final UUID SERV_REF_TIME_UPDATE_UUID = UUID.fromString(To128("1806"));
    public static final UUID SERV_NEXT_DST_CHANGE_UUID = UUID.fromString(To128("1807"));
    public static final UUID SERV_GLUCOSE_UUID = UUID.fromString(To128("1808"));
    public static final UUID SERV_THERMOMETER_UUID = UUID.fromString(To128("1809"));
    /**
     * Hex letters are parsed case-insensitively by UUID.fromString, so passing "180a" instead of
     * "180A" would yield an equal UUID.
     */
    public static final UUID SERV_DEVINFO_UUID = UUID.fromString(To128("180A"));
    public static final UUID SERV_NWA_UUID = UUID.fromString(To128("180B"));
    public static final UUID SERV_HEARTRATE_UUID = UUID.fromString(To128("180D"));
    public static final UUID SERV_PHONE_ALERT_STS_UUID = UUID.fromString(To128("180E"));
    public static final UUID SERV_BATT_UUID = UUID.fromString(To128("180F"));
    public static final UUID SERV_BLOODPRESSURE_UUID = UUID.fromString(To128("1810"));
    public static final UUID SERV_ALERT_NOTIF_UUID = UUID.fromString(To128("1811"));
    public static final UUID SERV_HID_UUID = UUID.fromString(To128("1812"));
    public static final UUID SERV_SCAN_PARAM_UUID = UUID.fromString(To128("1813"));
    public static final UUID SERV_RSC_UUID = UUID.fromString(To128("1814"));
    public static final UUID SERV_CSC_UUID = UUID.fromString(To128("1816"));
    public static final UUID SERV_CYCPWR_UUID = UUID.fromString(To128("1818"));
    public static final UUID SERV_LOC_NAV_UUID = UUID.fromString(To128("1819"));

    //==== GATT Defined 16-bit Attribute Type ====
    public static final UUID GATT_PRIMARY_SERVICE_UUID = UUID.fromString(To128("2800"));
    /**
     * Attribute-type codes in the 0x28xx range. Matching against these, or any constant here, goes
     * through UUID.equals, which compares both 64-bit halves. A UUID built elsewhere with the same
     * value therefore matches, while == would not, because it is a different object.
     */
    public static final UUID GATT_SECONDARY_SERVICE_UUID = UUID.fromString(To128("2801"));
    public static final UUID GATT_INCLUDE_UUID = UUID.fromString(To128("2802"));
    public static final UUID GATT_CHARACTER_UUID = UUID.fromString(To128("2803"));
    //==== GATT Defined 16-bit Characteristic Type ====
    public static final UUID CHAR_DEVICE_NAME_UUID = UUID.fromString(To128("2A00"));
    /**
     * Characteristic codes in the 0x2Axx range, declared in ascending order of short code. The
     * order is only for reading and has no effect at runtime.
     */
    public static final UUID CHAR_APPEARANCE_UUID = UUID.fromString(To128("2A01"));
    public static final UUID CHAR_PERI_PRIVACY_FLAG_UUID = UUID.fromString(To128("2A02"));
    public static final UUID CHAR_RECONNECT_ADDR_UUID = UUID.fromString(To128("2A03"));
    public static final UUID PCHAR_ERI_CONN_PARAM_UUID = UUID.fromString(To128("2A04"));
    public static final UUID CHAR_SERVICE_CHANGED_UUID = UUID.fromString(To128("2A05"));
    public static final UUID CHAR_ALERT_LEVEL_UUID = UUID.fromString(To128("2A06"));
    public static final UUID CHAR_TX_PWR_LEVEL_UUID = UUID.fromString(To128("2A07"));
    public static final UUID CHAR_DATE_TIME_UUID = UUID.fromString(To128("2A08"));
    public static final UUID CHAR_DAY_OF_WEEK_UUID = UUID.fromString(To128("2A09"));
    public static final UUID CHAR_DAY_DATE_TIME_UUID = UUID.fromString(To128("2A0A"));
    public static final UUID CHAR_EXACT_TIME_256_UUID = UUID.fromString(To128("2A0C"));
    public static final UUID CHAR_DST_OFFSET_UUID = UUID.fromString(To128("2A0D"));
    public static final UUID CHAR_TIME_ZONE_UUID = UUID.fromString(To128("2A0E"));
    public static final UUID CHAR_LOCAL_TIME_INFO_UUID = UUID.fromString(To128("2A0F"));
    public static final UUID CHAR_TIME_WITH_DST_UUID = UUID.fromString(To128("2A11"));
    public static final UUID CHAR_TIME_ACCURACY_UUID = UUID.fromString(To128("2A12"));
    public static final UUID CHAR_TIME_SOURCE_UUID = UUID.fromString(To128("2A13"));
    public static final UUID CHAR_REF_TIME_INFO_UUID = UUID.fromString(To128("2A14"));
    public static final UUID CHAR_TIME_UPDATE_CTRL_PT_UUID = UUID.fromString(To128("2A16"));
    public static final UUID CHAR_TIME_UPDATE_STATE_UUID = UUID.fromString(To128("2A17"));
    public static final UUID CHAR_GLUCOSE_MEAS_UUID = UUID.fromString(To128("2A18"));
    public static final UUID CHAR_BATT_LEVEL_UUID = UUID.fromString(To128("2A19"));
    public static final UUID CHAR_TEMP_MEAS_UUID = UUID.fromString(To128("2A1C"));
    public static final UUID CHAR_TEMP_TYPE_UUID = UUID.fromString(To128("2A1D"));
    public static final UUID CHAR_IMEDIATE_TEMP_UUID = UUID.fromString(To128("2A1E"));
    public static final UUID CHAR_MEAS_INTERVAL_UUID = UUID.fromString(To128("2A21"));
    public static final UUID CHAR_BOOT_KEY_INPUT_UUID = UUID.fromString(To128("2A22"));
    public static final UUID CHAR_SYSTEM_ID_UUID = UUID.fromString(To128("2A23"));
    public static final UUID CHAR_MODEL_NUMBER_UUID = UUID.fromString(To128("2A24"));
    public static final UUID CHAR_SERIAL_NUMBER_UUID = UUID.fromString(To128("2A25"));
    public static final UUID CHAR_FIRMWARE_REV_UUID = UUID.fromString(To128("2A26"));
    public static final UUID CHAR_HARDWARE_REV_UUID = UUID.fromString(To128("2A27"));
    public static final UUID CHAR_SOFTWARE_REV_UUID = UUID.fromString(To128("2A28"));
    public static final UUID CHAR_MANUFACTURER_NAME_UUID = UUID.fromString(To128("2A29"));
    public static final UUID CHAR_IEEE_11073_CERT_DATA_UUID = UUID.fromString(To128("2A2A"));
    public static final UUID CHAR_CURRENT_TIME_UUID = UUID.fromString(To128("2A2B"));
    public static final UUID CHAR_SCAN_REFRESH_UUID = UUID.fromString(To128("2A31"));
    public static final UUID CHAR_BOOT_KEY_OUTPUT_UUID = UUID.fromString(To128("2A32"));
    public static final UUID CHAR_BOOT_MOUSE_INPUT_UUID = UUID.fromString(To128("2A33"));
    public static final UUID CHAR_GLUCOSE_CONTEXT_UUID = UUID.fromString(To128("2A34"));
    public static final UUID CHAR_BLOODPRESSURE_MEAS_UUID = UUID.fromString(To128("2A35"));
    public static final UUID CHAR_IMEDIATE_CUFF_PRESSURE_UUID = UUID.fromString(To128("2A36"));
    public static final UUID CHAR_HEARTRATE_MEAS_UUID = UUID.fromString(To128("2A37"));
    public static final UUID CHAR_BODY_SENSOR_LOC_UUID = UUID.fromString(To128("2A38"));
    public static final UUID CHAR_HEARTRATE_CTRL_PT_UUID = UUID.fromString(To128("2A39"));
    public static final UUID CHAR_NETWORK_AVAIL_UUID = UUID.fromString(To128("2A3E"));
    public static final UUID CHAR_ALERT_STATUS_UUID = UUID.fromString(To128("2A3F"));
    public static final UUID CHAR_RINGER_CTRL_PT_UUID = UUID.fromString(To128("2A40"));
    public static final UUID CHAR_RINGER_SETTING_UUID = UUID.fromString(To128("2A41"));
    public static final UUID CHAR_ALERT_CAT_ID_BMASK_UUID = UUID.fromString(To128("2A42"));
    public static final UUID CHAR_ALERT_CAT_ID_UUID = UUID.fromString(To128("2A43"));
    public static final UUID CHAR_ALERT_NOTIF_CTRL_PT_UUID = UUID.fromString(To128("2A44"));
    public static final UUID CHAR_UNREAD_ALERT_STATUS_UUID = UUID.fromString(To128("2A45"));
    public static final UUID CHAR_NEW_ALERT_UUID = UUID.fromString(To128("2A46"));
    public static final UUID CHAR_SUP_NEW_ALERT_CAT_UUID = UUID.fromString(To128("2A47"));
    public static final UUID CHAR_SUP_UNREAD_ALERT_CAT_UUID = UUID.fromString(To128("2A48"));
    public static final UUID CHAR_BLOODPRESSURE_FEATURE_UUID = UUID.fromString(To128("2A49"));
    public static final UUID CHAR_HID_INFORMATION_UUID = UUID.fromString(To128("2A4A"));
    public static final UUID CHAR_REPORT_MAP_UUID = UUID.fromString(To128("2A4B"));
    public static final UUID CHAR_HID_CTRL_PT_UUID = UUID.fromString(To128("2A4C"));
    public static final UUID CHAR_REPORT_UUID = UUID.fromString(To128("2A4D"));
    public static final UUID CHAR_PROTOCOL_MODE_UUID = UUID.fromString(To128("2A4E"));
    public static final UUID CHAR_SCAN_INTERVAL_WINDOW_UUID = UUID.fromString(To128("2A4F"));
    public static final UUID CHAR_PNP_ID_UUID = UUID.fromString(To128("2A50"));
    public static final UUID CHAR_GLUCOSE_FEATURE_UUID = UUID.fromString(To128("2A51"));
    public static final UUID CHAR_RECORD_CTRL_PT_UUID = UUID.fromString(To128("2A52"));
    public static final UUID CHAR_RSC_MEAS_UUID = UUID.fromString(To128("2A53"));
    public static final UUID CHAR_RSC_FEATURE_UUID = UUID.fromString(To128("2A54"));
    public static final UUID CHAR_SC_CTRL_PT_UUID = UUID.fromString(To128("2A55"));
    public static final UUID CHAR_CSC_MEAS_UUID = UUID.fromString(To128("2A5B"));
    public static final UUID CHAR_CSC_FEATURE_UUID = UUID.fromString(To128("2A5C"));
    public static final UUID CHAR_SENSOR_LOC_UUID = UUID.fromString(To128("2A5D"));
    public static final UUID CHAR_CYCPWR_MEAS_UUID = UUID.fromString(To128("2A63"));
    public static final UUID CHAR_CYCPWR_VECTOR_UUID = UUID.fromString(To128("2A64"));
    public static final UUID CHAR_CYCPWR_FEATURE_UUID = UUID.fromString(To128("2A65"));
    public static final UUID CHAR_CYCPWR_CTRL_PT_UUID = UUID.fromString(To128("2A66"));
    public static final UUID CHAR_LOC_SPEED_UUID = UUID.fromString(To128("2A67"));
    public static final UUID CHAR_NAV_UUID = UUID.fromString(To128("2A68"));
    public static final UUID CHAR_POS_QUALITY_UUID = UUID.fromString(To128("2A69"));
    public static final UUID CHAR_LN_FEATURE_UUID = UUID.fromString(To128("2A6A"));
    public static final UUID CHAR_LN_CTRL_PT_UUID = UUID.fromString(To128("2A6B"));

    //==== GATT Descriptor (16-bit UUID) ========
    public static final UUID GATT_CHAR_EXT_PROPS_UUID = UUID.fromString(To128("2900"));
    /**
     * Descriptor codes in the 0x29xx range. Like every constant here, they are bare UUID values
     * with no link to a service or characteristic, so pairing a descriptor with the characteristic
     * it belongs to is up to the caller.
     */
    public static final UUID GATT_CHAR_USER_DESC_UUID = UUID.fromString(To128("2901"));
    /**
     * Under the GATT standard, a client writes this descriptor on a characteristic to turn
     * notifications or indications for that characteristic on or off.
     */
    public static final UUID GATT_CLIENT_CHAR_CFG_UUID = UUID.fromString(To128("2902"));
    public static final UUID GATT_SERV_CHAR_CFG_UUID = UUID.fromString(To128("2903"));
    public static final UUID GATT_CHAR_FORMAT_UUID = UUID.fromString(To128("2904"));
    public static final UUID GATT_CHAR_AGG_FORMAT_UUID = UUID.fromString(To128("2905"));
    public static final UUID GATT_VALID_RANGE_UUID = UUID.fromString(To128("2906"));
    public static final UUID GATT_EXT_REPORT_REF_UUID = UUID.fromString(To128("2907"));
    public static final UUID GATT_REPORT_REF_UUID = UUID.fromString(To128("2908"));

    //==== GATT Characteristic Presentation Format =======
    public static final UUID GATT_UNITLESS_UUID = UUID.fromString(To128("2700"));
    /**
     * Unit codes from the 0x27xx range, as carried in the unit field of a presentation-format
     * descriptor (GATT_CHAR_FORMAT_UUID above). They are wrapped here as full UUIDs, so matching a
     * raw 16-bit unit value needs the short code taken back out first. For example, (int)
     * (uuid.getMostSignificantBits() >>> 32) & 0xFFFF gives 0x2701 for
     * GATT_UNIT_LENGTH_METER_UUID, because its most significant bits are 0x0000270100001000.
     */
    public static final UUID GATT_UNIT_LENGTH_METER_UUID = UUID.fromString(To128("2701"));
    public static final UUID GATT_UNIT_MASS_KGRAM_UUID = UUID.fromString(To128("2702"));
    public static final UUID GATT_UNIT_TIME_SECOND_UUID = UUID.fromString(To128("2703"));
    public static final UUID GATT_UNIT_ELECTRIC_CURRENT_A_UUID = UUID.fromString(To128("2704"));
    public static final UUID GATT_UNIT_THERMODYN_TEMP_K_UUID = UUID.fromString(To128("2705"));
    public static final UUID GATT_UNIT_AMOUNT_SUBSTANCE_M_UUID = UUID.fromString(To128("2706"));
    public static final UUID GATT_UNIT_LUMINOUS_INTENSITY_C_UUID = UUID.fromString(To128("2707"));
    public static final UUID GATT_UNIT_AREA_SQ_MTR_UUID = UUID.fromString(To128("2710"));
    public static final UUID GATT_UNIT_VOLUME_CUBIC_MTR_UUID = UUID.fromString(To128("2711"));
    public static final UUID GATT_UNIT_VELOCITY_MPS_UUID = UUID.fromString(To128("2712"));
    public static final UUID GATT_UNIT_ACCELERATION_MPS_SQ_UUID = UUID.fromString(To128("2713"));
    public static final UUID GATT_UNIT_WAVENUMBER_RM_UUID = UUID.fromString(To128("2714"));
    public static final UUID GATT_UNIT_DENSITY_KGPCM_UUID = UUID.fromString(To128("2715"));
    public static final UUID GATT_UNIT_SURFACE_DENSITY_KGPSM_UUID = UUID.fromString(To128("2716"));
    public static final UUID GATT_UNIT_SPECIFIC_VOLUME_CMPKG_UUID = UUID.fromString(To128("2717"));
    public static final UUID GATT_UNIT_CURRENT_DENSITY_APSM_UUID = UUID.fromString(To128("2718"));
    public static final UUID GATT_UNIT_MAG_FIELD_STRENGTH_UUID = UUID.fromString(To128("2719"));
    public static final UUID GATT_UNIT_AMOUNT_CONC_MPCM_UUID = UUID.fromString(To128("271A"));
    public static final UUID GATT_UNIT_MASS_CONC_KGPCM_UUID = UUID.fromString(To128("271B"));
    public static final UUID GATT_UNIT_LUMINANCE_CPSM_UUID = UUID.fromString(To128("271C"));
    public static final UUID GATT_UNIT_REFRACTIVE_INDEX_UUID = UUID.fromString(To128("271D"));
    public static final UUID GATT_UNIT_RELATIVE_PERMEABLILTY_UUID = UUID.fromString(To128("271E"));
    public static final UUID GATT_UNIT_PLANE_ANGLE_RAD_UUID = UUID.fromString(To128("2720"));
    public static final UUID GATT_UNIT_SOLID_ANGLE_STERAD_UUID = UUID.fromString(To128("2721"));
    public static final UUID GATT_UNIT_FREQUENCY_HTZ_UUID = UUID.fromString(To128("2722"));
    public static final UUID GATT_UNIT_FORCE_NEWTON_UUID = UUID.fromString(To128("2723"));
    public static final UUID GATT_UNIT_PRESSURE_PASCAL_UUID = UUID.fromString(To128("2724"));
    public static final UUID GATT_UNIT_ENERGY_JOULE_UUID = UUID.fromString(To128("2725"));
    public static final UUID GATT_UNIT_POWER_WATT_UUID = UUID.fromString(To128("2726"));
    public static final UUID GATT_UNIT_E_CHARGE_C_UUID = UUID.fromString(To128("2727"));
    public static final UUID GATT_UNIT_E_POTENTIAL_DIF_V_UUID = UUID.fromString(To128("2728"));
    public static final UUID GATT_UNIT_CELSIUS_TEMP_DC_UUID = UUID.fromString(To128("272F"));
    public static final UUID GATT_UNIT_TIME_MINUTE_UUID = UUID.fromString(To128("2760"));
    public static final UUID GATT_UNIT_TIME_HOUR_UUID = UUID.fromString(To128("2761"));
    public static final UUID GATT_UNIT_TIME_DAY_UUID = UUID.fromString(To128("2762"));
    public static final UUID GATT_UNIT_PLANE_ANGLE_DEGREE_UUID = UUID.fromString(To128("2763"));
    public static final UUID GATT_UNIT_PLANE_ANGLE_MINUTE_UUID = UUID.fromString(To128("2764"));
    public static final UUID GATT_UNIT_PLANE_ANGLE_SECOND_UUID = UUID.fromString(To128("2765"));
    public static final UUID GATT_UNIT_AREA_HECTARE_UUID = UUID.fromString(To128("2766"));
    public static final UUID GATT_UNIT_VOLUME_LITRE_UUID = UUID.fromString(To128("2767"));
    public static final UUID GATT_UNIT_MASS_TONNE_UUID = UUID.fromString(To128("2768"));
    /**
     * The codes skip from 0x2768 to 0x27A0 here and then run through 0x27B4. The gap only
     * separates groups in the source and does not affect how To128 or UUID.fromString treat these
     * values.
     */
    public static final UUID GATT_UINT_LENGTH_YARD_UUID = UUID.fromString(To128("27A0"));
    public static final UUID GATT_UNIT_LENGTH_PARSEC_UUID = UUID.fromString(To128("27A1"));
    public static final UUID GATT_UNIT_LENGTH_INCH_UUID = UUID.fromString(To128("27A2"));
    public static final UUID GATT_UNIT_LENGTH_FOOT_UUID = UUID.fromString(To128("27A3"));
    public static final UUID GATT_UNIT_LENGTH_MILE_UUID = UUID.fromString(To128("27A4"));
    public static final UUID GATT_UNIT_PRESSURE_PFPSI_UUID = UUID.fromString(To128("27A5"));
    public static final UUID GATT_UNIT_VELOCITY_KMPH_UUID = UUID.fromString(To128("27A6"));
    public static final UUID GATT_UNIT_VELOCITY_MPH_UUID = UUID.fromString(To128("27A7"));
    public static final UUID GATT_UNIT_ANGULAR_VELOCITY_RPM_UUID = UUID.fromString(To128("27A8"));
    public static final UUID GATT_UNIT_ENERGY_GCAL_UUID = UUID.fromString(To128("27A9"));
    public static final UUID GATT_UNIT_ENERGY_KCAL_UUID = UUID.fromString(To128("27AA"));
    public static final UUID GATT_UNIT_ENERGY_KWH_UUID = UUID.fromString(To128("27AB"));
    public static final UUID GATT_UNIT_THERMODYN_TEMP_DF_UUID = UUID.fromString(To128("27AC"));
    public static final UUID GATT_UNIT_PERCENTAGE_UUID = UUID.fromString(To128("27AD"));
    public static final UUID GATT_UNIT_PER_MILE_UUID = UUID.fromString(To128("27AE"));
    public static final UUID GATT_UNIT_PERIOD_BPM_UUID = UUID.fromString(To128("27AF"));
    public static final UUID GATT_UNIT_E_CHARGE_AH_UUID = UUID.fromString(To128("27B0"));
    public static final UUID GATT_UNIT_MASS_DENSITY_MGPD_UUID = UUID.fromString(To128("27B1"));
    public static final UUID GATT_UNIT_MASS_DENSITY_MMPL_UUID = UUID.fromString(To128("27B2"));
    public static final UUID GATT_UNIT_TIME_YEAR_UUID = UUID.fromString(To128("27B3"));
    /**
     * To add a code, write one more line of this same form. A mistyped hex digit will not fail
     * only that field: it stops the whole class from initializing, as described at the class
     * declaration.
     */
    public static final UUID GATT_UNIT_TIME_MONTH_UUID = UUID.fromString(To128("27B4"));

}
