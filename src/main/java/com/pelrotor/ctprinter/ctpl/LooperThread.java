/*
 * Starts a low-priority background thread that runs an Android Looper, and blocks the constructor
 * until that Looper exists, so getLooper returns a non-null value after construction. run prepares
 * the Looper under the lock and notifies the waiting constructor before it enters the message
 * loop; quitLooper ends that loop.
 */
package com.pelrotor.ctprinter.ctpl;

import android.os.Looper;

class LooperThread implements Runnable {
    private final Object lock;
    private Looper looper;

    LooperThread(String name) {
        lock = new Object();
        // 创建线程
        Thread thread = new Thread(null, this, name);
        // 优先级降低
        thread.setPriority(Thread.MIN_PRIORITY);
        // 启动线程（继续执行run方法）
        thread.start();
        // 等待Looper就绪
        synchronized (lock) {
            while (looper == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    public Looper getLooper() {
        return looper;
    }

    @Override
    public void run() {
        synchronized (lock) {
            Looper.prepare();
            looper = Looper.myLooper();
            lock.notifyAll();
        }
        Looper.loop();
    }

    public void quitLooper() {
        looper.quit();
    }
}
