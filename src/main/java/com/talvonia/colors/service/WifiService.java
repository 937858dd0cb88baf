/*
 * A bound Android service that runs device commands one at a time on worker threads. Callers get
 * the instance through LocalBinder and pass CacheCommandEntity items to enqueue, which stores them
 * in the shared PendingCommandHolder and spawns a CommandRunner. Whichever runner takes taskLock
 * drains the holder, maps each command type to a DeviceController call and reports the boolean
 * outcome to the entity's listener. The static running flag, set on bind and cleared on unbind, is
 * checked before each command and before a follow-up runner is started.
 */
package com.talvonia.colors.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talvonia.colors.comm.AsciiDecoder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.PendingCommandHolder;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.state.DeviceSettings;

import java.util.concurrent.locks.ReentrantLock;

public class WifiService extends Service {

    private static final String TAG = "WifiService";
    /**
     * Static and volatile so every runner thread sees a change from onBind or onUnbind at once; it
     * starts true, so a service that is only started, never bound, still drains.
     */
    private static volatile boolean running = true;

    /**
     * Taken only with tryLock and never waited on, so at most one drain loop runs per service
     * instance and no runner thread blocks.
     */
    private ReentrantLock taskLock = new ReentrantLock();

    /**
     * Hands back this very instance, so callers call enqueue directly, which works only for
     * clients in the same process.
     */
    public class LocalBinder extends Binder {

        public WifiService getService() {
            return WifiService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("Service onBind");
        // Re-arms draining after an earlier unbind cleared the flag.
        running = true;
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("WifiService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("Service onUnbind");
        // A runner mid-command finishes that command and leaves the loop; its finally then starts
        // no follow-up runner.
        running = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The entity's data bytes carry the address as ASCII text; a null entity or null data returns
     * false without asking the controller.
     */
    private boolean checkDevice(Context context, CacheCommandEntity cacheCommandEntity) {
        if (cacheCommandEntity != null && cacheCommandEntity.getData() != null) {
            String ip = AsciiDecoder.toAsciiString(cacheCommandEntity.getData());
            return InputChecker.isValid(DeviceController.getInstance().checkDevice(context, ip));
        }
        return false;
    }

    /**
     * Only a reply of exactly 9 bytes is parsed into DeviceSettings and counted as success; a null
     * reply or any other length returns false and leaves the settings as they were.
     */
    private boolean syncDevice(Context context, CacheCommandEntity cacheCommandEntity) {
        if (context != null && cacheCommandEntity != null) {
            byte[] reply = DeviceController.getInstance().requestCommand(context, cacheCommandEntity.getCommand(), cacheCommandEntity.getData());
            if (reply != null && reply.length == 9) {
                DeviceSettings.parseStatus(reply);
                return true;
            }
        }
        return false;
    }

    /**
     * Differs from sendCommandWithDelay only in passing false as the last sendCommand argument.
     */
    private boolean sendSimpleCommand(CacheCommandEntity cacheCommandEntity) {
        return cacheCommandEntity != null &&
                DeviceController.getInstance().sendCommand(getApplicationContext(), cacheCommandEntity.getCommand(), cacheCommandEntity.getData(), false);
    }

    /**
     * Uses no data from the entity.
     */
    private boolean syncDetail() {
        return DeviceController.getInstance().syncData(getApplicationContext());
    }

    /**
     * True means only that the request was issued with a listener; any answer goes to that
     * CheckStaDevListener, not to the return value.
     */
    private boolean getDeviceName(CacheCommandEntity cacheCommandEntity) {
        if (cacheCommandEntity != null && cacheCommandEntity.getCheckStaDevListener() != null) {
            DeviceController.getInstance().getDeviceNames(getApplicationContext(), cacheCommandEntity.getCheckStaDevListener());
            return true;
        }
        return false;
    }

    private boolean sendCommandWithDelay(CacheCommandEntity cacheCommandEntity) {
        return cacheCommandEntity != null &&
                DeviceController.getInstance().sendCommand(getApplicationContext(), cacheCommandEntity.getCommand(), cacheCommandEntity.getData(), true);
    }

    /**
     * Goes through sendCommandNoReply, unlike the two sendCommand helpers.
     */
    private boolean sendUpdateCommand(CacheCommandEntity cacheCommandEntity) {
        return cacheCommandEntity != null &&
                DeviceController.getInstance().sendCommandNoReply(getApplicationContext(), cacheCommandEntity.getCommand(), cacheCommandEntity.getData());
    }

    /**
     * Each enqueue starts a new thread. Only one of them gets the lock and drains the queue; the
     * others return at once. A command put while the drain loop is exiting is drained by a runner
     * that the leaving one starts.
     */
    public void enqueue(CacheCommandEntity cacheCommandEntity) {
        if (cacheCommandEntity != null) {
            // Stored before the thread starts, so even a runner that loses the lock race leaves
            // the command for the lock holder to take; a null entity starts no thread.
            PendingCommandHolder.put(cacheCommandEntity);
            new Thread(new CommandRunner()).start();
        }
    }

    public class CommandRunner implements Runnable {

        @Override
        public void run() {
            // The losing runner returns without touching the queue.
            if (!taskLock.tryLock()) {
                Logger.logPair(TAG, "WifiService locked");
                return;
            }
            try {
                Logger.logPair(TAG, "WifiService taskRunFlag: " + running);
                Logger.logPair(TAG, "MainTaskLock isEmpty: " + PendingCommandHolder.isEmpty());

                // result carries over to commands that are not handled below
                boolean success = false;
                // Checked before every command, so clearing running stops the loop between
                // commands, not inside one.
                while (running && !PendingCommandHolder.isEmpty()) {
                    // A null result is logged and skipped without a callback.
                    CacheCommandEntity cacheCommandEntity = PendingCommandHolder.take();
                    Logger.logPair(TAG, "cacheCommandEntity is not null: " + (cacheCommandEntity != null));

                    try {
                        // Every command waits 200 ms after being taken, so five queued commands
                        // spend at least 1 s in sleep alone; an interrupt is printed and the
                        // command still runs.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (cacheCommandEntity != null) {
                        CacheCommandEntity.OnResultListener callback = cacheCommandEntity.getListener();
                        // A null command throws here, which ends the whole loop through the catch
                        // below.
                        Logger.logPair(TAG, "MainTask -> " + cacheCommandEntity.getCommand().getLabel());
                        switch (cacheCommandEntity.getCommand()) {
                            case CMD_CHECK_DEVICE:
                                success = checkDevice(getApplicationContext(), cacheCommandEntity);
                                break;
                            case CMD_SYNC:
                                success = syncDevice(getApplicationContext(), cacheCommandEntity);
                                break;
                            case CMD_SYNC_DETAIL:
                                success = syncDetail();
                                break;
                            case CMD_CREATE_PATTERN:
                            case CMD_CREATE_SCHEDULE:
                            case CMD_UPDATE_PATTERN:
                            case CMD_CHECK_CUSTOM_PATTERN:
                            case CMD_UPDATE_SCHEDULE:
                            case CMD_UPDATE_DAILY_SCHEDULE:
                                success = sendUpdateCommand(cacheCommandEntity);
                                break;
                            case CMD_CHECK_PATTERN:
                            case CMD_CHECK_PRESET_MODE:
                            case CMD_DELETE_PATTERN:
                            case CMD_DELETE_SCHEDULE:
                            case CMD_AUTO_MODE:
                            case CMD_SOLID_COLOR:
                            case CMD_DEVICE_ON_OFF:
                            case CMD_DOT_COUNT:
                            case CMD_SET_RGB_SEQ:
                            case CMD_SET_IC_MODEL:
                            case CMD_SET_DEVICE_NAME:
                                success = sendSimpleCommand(cacheCommandEntity);
                                break;
                            case CMD_SET_DEVICE_NAME_AP:
                                success = sendCommandWithDelay(cacheCommandEntity);
                                break;
                            case CMD_GET_DEVICE_NAME:
                                success = getDeviceName(cacheCommandEntity);
                                break;
                            default:
                                break;
                        }
                        // Runs on this worker thread, not the main thread.
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                taskLock.unlock();
                // A command put while this runner was leaving, whose own runner found the lock
                // held, is drained by a new runner.
                if (running && !PendingCommandHolder.isEmpty()) {
                    new Thread(new CommandRunner()).start();
                }
            }
        }
    }
}
