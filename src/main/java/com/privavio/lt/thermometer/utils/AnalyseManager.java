/*
 * Runs one Producer and Consumer pair over the shared Resource on two background threads, held in
 * a lazily created singleton. startThread and stopThread are synchronized on the instance, and
 * isStart keeps repeated starts from spawning extra threads until a stop resets it.
 */
package com.privavio.lt.thermometer.utils;

import com.privavio.lt.thermometer.analysis.Consumer;
import com.privavio.lt.thermometer.analysis.Producer;
import com.privavio.lt.thermometer.analysis.Resource;

import java.util.Date;

/**
 * Description: 同步数据分析管理
 */
public class AnalyseManager {

    //是否运行
    private boolean isStart;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static AnalyseManager analyseManager;

    private Producer producer;
    private Consumer consumer;

    public static AnalyseManager getInstance() {
        if (analyseManager == null) {
            synchronized (AnalyseManager.class) {
                if (analyseManager == null) {
                    analyseManager = new AnalyseManager();
                }
            }
        }
        return analyseManager;
    }

    private AnalyseManager() {
    }

    /**
     * 开启同步任务
     *
     * @param startTime 起始点
     */
    public synchronized void startThread(Date startTime) {
        if (!isStart) {
            isStart = true;
            Resource resource = Resource.getInstance();
            producer = new Producer(resource);
            consumer = new Consumer(resource);
            new Thread(producer).start();
            new Thread(consumer).start();
        }
    }

    /**
     * 停止同步
     */
    public synchronized void stopThread() {
        if (producer != null) {
            // Stopping only clears the isRun flags; the threads are not joined, and the next start
            // builds a new pair.
            producer.isRun = false;
        }
        if (consumer != null) {
            consumer.isRun = false;
        }
        isStart = false;
    }

}
