/*
 * One thread blocks in waitLatch until another calls countDown. The latch releases only once, so
 * resetLatch must run before each new wait. flag and exchangeObject are volatile, which carries
 * the result across threads.
 */
package com.valravex.imateinterface.pinpad;

import java.util.concurrent.CountDownLatch;

/**
 * 等待M35 SDK回调的同步工具：回调里设置结果标志和交换对象，再countDown唤醒等待的线程
 */
public class ThreadController {
	private CountDownLatch latch = new CountDownLatch(1);
	private volatile int flag;
	public volatile Object exchangeObject;

	public void resetLatch() {
		latch = new CountDownLatch(1);
	}

	public void countDown() {
		latch.countDown();
	}

	public void waitLatch() throws InterruptedException {
		latch.await();
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}
}
