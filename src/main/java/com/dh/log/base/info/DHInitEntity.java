/*
 * Holds one log handler's settings as plain fields set by a builder. The context is kept as an
 * Object and is cast to Context only where it is used, such as in DHBaseHandler.getLocalBackup.
 */
package com.dh.log.base.info;

/**
 * One handler's settings, filled by DHLogInit.Builder (tag, logger type and error handling are kept
 * as given; the handlers read the rest).
 */
public class DHInitEntity {

    /**
     * tag, loggerType and errorHandle have setters but no getters, so they cannot be read back
     * through this class.
     */
    private String tag;
    /**
     * A value that is not a Context would fail at the cast in DHBaseHandler.getLocalBackup.
     */
    private Object context;
    private int loggerType;
    private int errorHandle;
    private String url;
    private String fileDirectory;
    private String config;
    /**
     * JSON object text; DHBaseHandler.setEntity parses it into its base fields and falls back to
     * an empty object when it is null or not valid JSON.
     */
    private String baseJson;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public void setLoggerType(int loggerType) {
        this.loggerType = loggerType;
    }

    public void setErrorHandle(int errorHandle) {
        this.errorHandle = errorHandle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getBaseJson() {
        return baseJson;
    }

    public void setBaseJson(String baseJson) {
        this.baseJson = baseJson;
    }
}
