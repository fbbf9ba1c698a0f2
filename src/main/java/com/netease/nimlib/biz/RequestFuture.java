/*
 * A one-shot result holder. RequestDispatcher calls complete with a code, a result or an
 * exception, and the callback set through setCallback runs at most once, on the main thread. done
 * means the outcome or an abort is fixed, and delivered means the callback has run or must never
 * run; both change only under the object's monitor. setCallback and complete may come in either
 * order, because whichever comes second posts the delivery. An abort before completion sets both
 * flags, so no callback fires.
 */
package com.netease.nimlib.biz;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

/**
 * The future RequestSender hands out; RequestDispatcher completes it, and its callback runs on the
 * main thread.
 */
class RequestFuture<T> implements AbortableFuture<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by RequestDispatcher.send before the packet goes out; abort uses it to remove the
     * pending entry.
     */
    int serial;
    private RequestCallback<T> callback;
    private boolean done;
    private boolean delivered;
    private int code;
    private Object result;
    private Throwable exception;

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        if (done) {
            post();
        }
    }

    @Override
    public boolean abort() {
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            delivered = true;
        }
        return RequestDispatcher.getInstance().abort(serial);
    }

    synchronized void complete(int code, Object result, Throwable exception) {
        if (done) {
            return;
        }
        done = true;
        this.code = code;
        this.result = result;
        this.exception = exception;
        post();
    }

    private void post() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        RequestCallback<T> callback;
        synchronized (this) {
            if (delivered || this.callback == null) {
                return;
            }
            delivered = true;
            callback = this.callback;
        }
        // The exception takes precedence. After it, code 200 gives onSuccess with the unchecked
        // cast of result, and any other code gives onFailed, for example 408 after a timeout.
        if (exception != null) {
            callback.onException(exception);
        } else if (code == Response.SUCCESS) {
            callback.onSuccess((T) result);
        } else {
            callback.onFailed(code);
        }
    }
}
