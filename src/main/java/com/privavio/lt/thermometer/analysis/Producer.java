/*
 * Runs on its own thread, calling Resource.put() repeatedly to move bytes queued by addData into
 * the parse buffer until the volatile isRun is false.
 */
package com.privavio.lt.thermometer.analysis;

/**
 * 生产者
 */
public class Producer implements Runnable {

    public volatile boolean isRun = true;
    private Resource resource;

    public Producer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public void run() {
        while (isRun) {
            resource.put();
        }
    }
}
