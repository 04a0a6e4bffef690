/*
 * Measures transfer speed for the status bar. Transfer code adds byte counts through
 * addUpLoadBytes and addDownLoadBytes. A single-thread scheduler then turns the last second's
 * totals into the reported speeds and publishes TRANSFER_SPEED_CHANGED. DataManager answers that
 * event by reading the formatted strings. Configured speed limits cap only the reported figure, at
 * the limit times 1024 bytes per second, and a limit of -1 means no cap.
 */
package com.melsatix.s3.ks3.explorer.app.components;

import com.melsatix.s3.ks3.explorer.compent.StringUtils;
import com.melsatix.s3.ks3.explorer.services.SettingService;
import com.melsatix.s3.ks3.explorer.services.event.EventPublisher;
import com.melsatix.s3.ks3.explorer.services.event.Events;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计算上传和下载速度的类。
 */
public class SpeedCounter {
	private AtomicLong uploadedBytes = new AtomicLong(0);

	private AtomicLong downloadBytes = new AtomicLong(0);

	private AtomicLong uploadSpeed = new AtomicLong(0);

	private AtomicLong downloadSpeed = new AtomicLong(0);
	private static SpeedCounter instance;
	// 速度上限
	private static int uploadSpeedLimit = SettingService.getSpeedLimit(SettingService.uploadSpeedLimitKey);
	private static int downloadSpeedLimit = SettingService.getSpeedLimit(SettingService.downloadSpeedLimitKey);

	/**
	 * With a single thread, refresh ticks never overlap.
	 */
	ScheduledExecutorService refreshExecutor = Executors.newScheduledThreadPool(1);


	/**
	 * The first speed is reported one second after the instance is created.
	 */
	private SpeedCounter() {
		// 每秒刷新一次速度
		refreshExecutor.scheduleAtFixedRate(new RefreshWorker(this), 1000, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops future ticks. The singleton is kept, so later getInstance calls return an instance
	 * whose speeds no longer refresh.
	 */
	public void shutDown() {
		if (refreshExecutor != null) {
			refreshExecutor.shutdown();
		}
	}

	public static synchronized SpeedCounter getInstance() {
		if (instance == null) {
			instance = new SpeedCounter();
		}
		return instance;
	}

	public synchronized void addUpLoadBytes(long uploadedBytes) {
		this.uploadedBytes.addAndGet(uploadedBytes);
	}

	public void addDownLoadBytes(long downloadBytes) {
		this.downloadBytes.addAndGet(downloadBytes);
	}

	public String getUploadSpeed() {
		long v = uploadSpeed.get();
		//这里控制上限的最大值
		if (uploadSpeedLimit != -1 && v > uploadSpeedLimit * 1024) {
			v = uploadSpeedLimit * 1024;
		}
		// A zero speed is shown as a bare "0", with no unit.
		if (v == 0) {
			return "0";
		}
		return StringUtils.getDataSize(v) + "/s";
	}

	public String getDownloadSpeed() {
		long v = downloadSpeed.get();
		if (downloadSpeedLimit != -1 && v > downloadSpeedLimit * 1024) {
			v = downloadSpeedLimit * 1024;
		}
		if (v == 0) {
			return "0";
		}
		return StringUtils.getDataSize(v) + "/s";
	}



	private static class RefreshWorker implements Runnable {
		SpeedCounter counter;

		public RefreshWorker(SpeedCounter counter) {
			this.counter = counter;
		}

		@Override
		public void run() {
			boolean isModified = false;
			if (counter.uploadSpeed != counter.uploadedBytes || counter.downloadBytes != counter.downloadSpeed) {
				isModified = true;
			}
			// The window that just ended becomes the reported speed, and the counters start the
			// next window from zero in the same step, so no added bytes are lost.
			counter.uploadSpeed.set(counter.uploadedBytes.getAndSet(0));
			counter.downloadSpeed.set(counter.downloadBytes.getAndSet(0));
			if (isModified) {
				EventPublisher.getInstance().publishEvent(Events.TRANSFER_SPEED_CHANGED, null);
			}
		}
	}

}
