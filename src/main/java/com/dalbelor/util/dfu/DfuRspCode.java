/*
 * Enumerates six package-private response codes, from success to operation failure.
 */
package com.dalbelor.util.dfu;

enum DfuRspCode {
    BLE_DFU_RESP_VAL_SUCCESS,
    BLE_DFU_RESP_VAL_INVALID_STATE,
    BLE_DFU_RESP_VAL_NOT_SUPPORTED,
    BLE_DFU_RESP_VAL_DATA_SIZE,
    BLE_DFU_RESP_VAL_CRC_ERROR,
    BLE_DFU_RESP_VAL_OPER_FAILED
}
