package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

/**
 * NativeFileUtilityNAS Test Driver
 */
public class NasJniTestDriver implements Runnable {
    /**
     * thread execute handler
     */
    public NasJniTestDriver() {
        // Every new NasJniTestDriver starts another thread, and the loop below has no exit, so that thread keeps
        // calling test() until the process ends.
        new Thread(this, "NativeFileUtilityNASJNITest").start();
    }

    /**
     * call the test function
     */
    public void run() {
        while (true) {
            System.out
                    .println(" ########  start NativeFileUtilityNASJNIImpl.test() .....");
            NativeFileUtilityNASJNIImpl.test();
        }
    }
}
