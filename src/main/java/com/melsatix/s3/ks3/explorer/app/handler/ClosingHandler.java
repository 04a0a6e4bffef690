/*
 * When the window starts closing, the handler saves the transfer queues, stops the speed counter,
 * stops the refresh-process service if one exists, and logs the shutdown. The queues are saved
 * before the services stop.
 */
package com.melsatix.s3.ks3.explorer.app.handler;

import com.melsatix.s3.ks3.explorer.app.components.DataManager;
import com.melsatix.s3.ks3.explorer.app.components.SpeedCounter;
import com.melsatix.s3.ks3.explorer.services.ServiceFactory;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 点击关闭界面的事件处理
 *
 */
public class ClosingHandler extends WindowAdapter {
    private Logger logger = LoggerFactory.getLogger(ClosingHandler.class);
    @Override
    public void windowClosing(WindowEvent e) {
        DataManager.saveQueue();
        SpeedCounter.getInstance().shutDown();
        // The service is shut down only when ServiceFactory has assigned one; otherwise this step
        // is skipped.
        if(ServiceFactory.refreshProcessService != null) {
            ServiceFactory.refreshProcessService.shutDown();
        }
        logger.info("App is Closing...");
    }
}
