/*
 * Bundles a DeviceCommand with its byte payload and a result listener, so
 * DeviceController.sendCommandEntity can send the command and report back. WifiPresenter builds
 * one of these for each command it sends. Only the three-argument constructor sets fields, and
 * WifiPresenter passes a null listener where it ignores the outcome.
 */
package com.talvonia.colors.entity;

import com.talvonia.colors.constant.DeviceCommand;

public class CacheCommandEntity {

    private DeviceCommand command;
    private byte[] data;
    private byte[] data2;
    private byte[] data3;

    private OnResultListener mListener;
    private OnRawResultListener mRawListener;
    private OnCheckStaDevResultListener mCheckStaDevListener;

    public CacheCommandEntity() {

    }

    public CacheCommandEntity(DeviceCommand command, byte[] data, OnResultListener listener) {
        this.command = command;
        this.data = data;
        this.mListener = listener;
    }


    public DeviceCommand getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public OnResultListener getListener() {
        return mListener;
    }

    public OnCheckStaDevResultListener getCheckStaDevListener() {
        return mCheckStaDevListener;
    }

    public interface OnResultListener {

        /**
         * WifiPresenter reads the flag as command success, or for CMD_CHECK_DEVICE as whether the
         * device answered.
         */
        void onResult(boolean success);
    }

    public interface OnRawResultListener {
    }

    public interface OnCheckStaDevResultListener {

        boolean isReady();

        boolean isBusy();

        String readAddress(int index);

        void writeDeviceName(int index, String deviceName);

        long getAddressCount();

        void reset();
    }

}
