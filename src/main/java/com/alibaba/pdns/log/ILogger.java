package com.alibaba.pdns.log;

/**
 * A sink for HttpDnsLog's messages.
 */
public interface ILogger {

    void log(String msg);
}
