package com.quatator.utils;

public class ThreadWaitEvent
{
    private boolean inShutDownState = false;

    private final long timeOutInMs;

    public ThreadWaitEvent(long waitEventIntervalInMilliseconds)
    {
        this.timeOutInMs = waitEventIntervalInMilliseconds;
    }

    /**
     * This method waits n time and returns a status indicating whether thread is shutdown or alive.
     * 
     * @return true if thread needs to be shutdown and false otherwise.
     */
    public boolean waitTillTimeoutOrShutdown()
    {

        try
        {
            synchronized (this)
            {
                // Returns after the timeout, when shutdown() calls notifyAll, or on a spurious
                // wakeup; a timeout of 0 waits until notified.
                if (!inShutDownState)
                {
                    wait(timeOutInMs);
                }
            }
        }
        catch (InterruptedException iEx)
        {
            // An interrupt counts as a shutdown request.
            inShutDownState = true;
        }

        return inShutDownState;
    }

    public synchronized void shutdown()
    {
        inShutDownState = true;
        notifyAll();
    }

}
