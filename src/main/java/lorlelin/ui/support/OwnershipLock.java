package lorlelin.ui.support;

/**
 * 这个类用于共享数据的控制。各个线程都可以调用getControl和releaseControl
 * 但是任一时刻只能有一个线程获得控制。
 */
public class OwnershipLock {
    /**
     * Reentrant count: each nested getControl by ownerThread adds one, zero means free, and each
     * success needs one releaseControl.
     */
    int ownershipDepth = 0;
    Thread ownerThread;

    public synchronized boolean getControl() {

        Thread desiredOwner = Thread.currentThread();

        // <ownershipDepth> > 0 表示有某一线程正在共享数据，这时两种情况
        // 1. <ownerThread> == <desiredOwner>, 表示同一线程的嵌套调用
        // 2. <ownerThread> != <desiredOwner>, 表示不同线程的控制冲突
        // 在第二种情况下，我们需要等待，直到控制可用。否则,控制可用，
        // 设置好相关的数据。
        if (ownershipDepth > 0) {
            if (ownerThread == desiredOwner) {
                ++ownershipDepth;
                return true;
            } else {
                try {
                    while (ownershipDepth > 0)
                        wait();
                } catch (Exception e) {
                    // An interrupted wait gives false without taking control, so the caller must
                    // not release in that case.
                    return false;
                }
            }
        }

        // take ownership for the current thread
        ownershipDepth = 1;
        ownerThread = desiredOwner;
        return true;
    }

    /**
     * 这个函数完成两个任务，一个是释放共享数据，另一个是通知
     * 其它线程去获取。
     */
    public synchronized boolean releaseControl() {

        if (ownershipDepth == 0) {
            return false;
        }

        --ownershipDepth;    // release one level of ownership

        if (ownershipDepth == 0) {
            // Only the waiter that is woken rechecks ownershipDepth in its loop before taking
            // over.
            notify();          // wake one waiting thread
        }

        return true;
    }
}
