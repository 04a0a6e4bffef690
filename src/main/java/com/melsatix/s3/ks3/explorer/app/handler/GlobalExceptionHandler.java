/*
 * A lazily created singleton that handles uncaught exceptions. It logs every throwable, and for an
 * OutOfMemoryError it also logs the names and ids of all live threads. It then picks one error
 * dialog by exception type through KUiutils.showError. For an ExecutionException only the direct
 * cause is checked, so a failure wrapped twice falls to the generic message. A
 * CancellationException produces no dialog.
 */
package com.melsatix.s3.ks3.explorer.app.handler;

import com.melsatix.s3.ks3.explorer.compent.KUiutils;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.client.CallRemoteFailException;
import com.ksyun.ks3.exception.serviceside.AccessDeniedException;
import com.ksyun.ks3.exception.serviceside.NoSuchBucketException;
import com.ksyun.ks3.exception.serviceside.SignatureDoesNotMatchException;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    private static Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    private GlobalExceptionHandler() {
    }

    private static GlobalExceptionHandler instance;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized GlobalExceptionHandler getInstance() {
        if (instance == null) {
            instance = new GlobalExceptionHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logging happens before any type check, so every throwable reaches the log even when no
        // dialog follows.
        log.error("运行异常", e);
        //针对不同的异常作出提示
        if(e instanceof OutOfMemoryError){
            // Only thread names and ids are logged, not the stack traces. After this dump an
            // OutOfMemoryError still runs through the checks below and ends in the generic dialog.
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
            if(map != null) {
                log.error("threadMap size:{}" , map.size());
                for(Thread th : map.keySet()){
                    log.error("thread:{}", th.getName()+","+th.getId());
                }
            }else{
                log.error("threadMap is null");
            }

        }
        if (e instanceof CallRemoteFailException) {
            CallRemoteFailException exception = (CallRemoteFailException) e;
            // A HttpHostConnectException cause means the host could not be reached, so the user is
            // told to check the network.
            if (exception.getCause() instanceof HttpHostConnectException) {
                KUiutils.showError("<html>连接服务器失败, 请检查您的网络</html>");
            } else {
                KUiutils.showError("<html>连接服务器失败</html>");
            }
            //超时
        } else if (e instanceof SocketTimeoutException) {
            KUiutils.showError("<html>连接服务器超时, 请检查您的网络</html>");
            //AK SK错
        } else if (e instanceof SignatureDoesNotMatchException) {
            KUiutils.showError("<html>签名错误, 请确认输入的AK/SK是否正确, 服务端是否已删除</html>");
        } else if (e instanceof ExecutionException && e.getCause() instanceof SignatureDoesNotMatchException) {
            KUiutils.showError("<html>签名错误, 请确认输入的AK/SK是否正确, 服务端是否已删除</html>");
        } else if (
            e instanceof ExecutionException && e.getCause() instanceof NoSuchBucketException ||
                e instanceof NoSuchBucketException
            ) {
            // && binds tighter than ||, so this branch catches a bare NoSuchBucketException or one
            // directly wrapped in an ExecutionException. For example,
            // ExecutionException(NoSuchBucketException) shows "bucket不存在".
            KUiutils.showError("<html>bucket不存在</html>");
        } else if (
            e instanceof ExecutionException && e.getCause() instanceof AccessDeniedException ||
                e instanceof AccessDeniedException
                ) {
            KUiutils.showError("<html>没有权限访问此bucket</html>");
        } else if(e instanceof Ks3ServiceException){
            // This check comes after the specific service errors, so their messages win when a
            // type matches several branches.
            KUiutils.showError("服务器端返回错误，请稍后重试.");
        }else if(e instanceof CancellationException){
            //do nothing
        } else {
            // This is also reached by an ExecutionException whose cause matched none of the checks
            // above, such as ExecutionException(CallRemoteFailException).
            KUiutils.showError("程序发生异常, 请查看logs目录下的日志");
        }
    }
}
