/*
 * Runs on its own thread, calling Resource.remove() repeatedly to parse buffered frames until
 * another thread sets the volatile isRun to false.
 */
package com.privavio.lt.thermometer.analysis;

/**
 * 消费者
 */
public class Consumer implements Runnable {
    public volatile boolean isRun = true;
    private Resource resource;

    public Consumer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public void run() {
        while (isRun) {
            resource.remove();
        }
    }
}
