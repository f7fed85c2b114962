/*
 * Five states an operation can be in, INIT through RUNNED_FAIL.
 */
package com.zenteren.ble;

public enum OperateState {
    INIT,
    PENDING,
    RUNNING,
    RUNNED_SUCCESS,
    RUNNED_FAIL
}
