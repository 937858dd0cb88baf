package com.talvonia.colors.lan.scan;

import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.lan.callback.ScanListener;
import com.talvonia.colors.lan.worker.ScanWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This thread scans the subnet for devices in iterations
 */
public class ScanThread extends Thread {

    /**
     * Only set while a scan is in its wait loop; stopScan uses it to decide whether there is
     * anything to stop.
     */
    private volatile boolean running;
    private String ip;
    private ScanListener listener;

    public ScanThread(final String ip, final ScanListener listener) {
        this.ip = ip;
        this.listener = listener;
    }

    /**
     * Clearing running ends the wait loop in run, and the interrupt wakes it from its one-second
     * sleep so it ends without waiting out the rest of that second.
     */
    public void stopScan() {
        if (running) {
            running = false;
            interrupt();
        }
    }

    @Override
    public void run() {
        // onStart and onEnd are always called as a pair, even when the address is invalid and no
        // worker is started.
        listener.onStart();
        if (InputChecker.isValidIp(ip)) {
            running = true;
            // Only the first three parts are used by the workers to build each host address.
            final String[] segments = ip.split("\\.");
            ExecutorService pool = Executors.newFixedThreadPool(20);
            int rangeStart = 1;
            // 254 / 20 = 12.7, rounded up to 13 hosts per worker.
            double exactHostsPerWorker = 12.7; // 254 hosts spread over 20 workers
            int hostsPerWorker = (int) Math.ceil(exactHostsPerWorker);
            int rangeEnd = (int) Math.ceil(exactHostsPerWorker);
            // Worker ranges are 1-13, 14-26 and so on. On the 20th pass rangeEnd is 260, so that
            // worker is capped at host 254 and covers 248-254.
            for (int i = 0; i < 20; i++) {
                if (rangeEnd >= 254) { // if the last thread
                    pool.execute(new ScanWorker(ip, segments, rangeStart, 254, listener));
                    break;
                } else {
                    pool.execute(new ScanWorker(ip, segments, rangeStart, rangeEnd, listener));
                }
                rangeStart = rangeEnd + 1;
                rangeEnd = rangeEnd + hostsPerWorker;
            }
            // No new work is accepted after this, so isTerminated becomes true once every worker
            // has returned.
            pool.shutdown();

            // Checks once per second until all workers finish or stopScan clears running.
            while (running) {
                if (pool.isTerminated()) {
                    Logger.log(">>> All done. >>>");
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stopped scan interrupts its workers, which then probe and report no further host.
            pool.shutdownNow();
        }
        listener.onEnd();
    }

}
