/*
 * Configures the logging SDK through a builder and keeps one process-wide instance. Builder
 * setters fill a DHInitEntity, and Builder.build stores the user key/value map as the entity's
 * base JSON before it either creates the singleton or reruns build on it. build merges fields from
 * the supplied base-info class with the user values and forces the shared session id into that
 * JSON. It then registers the handler with DHLogger under its tag and, on Android, installs an
 * uncaught-exception handler on the calling thread.
 */
package com.dh.log;

import android.content.Context;
import android.os.Process;

import com.dh.log.base.exception.DHLogUncaughtExceptionHandler;
import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.info.DHInitEntity;
import com.dh.log.base.info.UploadRunnable;
import com.dh.log.base.util.DHLogUtils;
import com.dh.log.base.util.DHUtils;
import com.dh.log.server.ISyncValueInterface;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class DHLogInit {

    public static final class LoggerType {
        /**
         * 测试
         */
        public static final int DEBUG = 0;
        /**
         * 正式
         */
        public static final int RELEASE = 1;
    }

    public final static class ErrorHandle {

        public final static int NON = 0;

        public final static int SAVE_LOCAL = 1;

        /**
         * The values are distinct bits so they can be combined, e.g. SAVE_LOCAL | SAVE_AUTO_SERVER
         * is 3.
         */
        public final static int SAVE_AUTO_SERVER = 1 << 1;
    }

    private Object mContext;

    /**
     * The first Builder.build sets this singleton, so getInstance returns null until then.
     */
    private static DHLogInit mDHInit;

    private static ISyncValueInterface syncValueInterface = null;

    private static boolean haveBindSyncValueService = false;


    private DHLogInit(Builder builder) {

        build(builder);
    }

    public static boolean iSSyncServiceConnected() {
        return  syncValueInterface != null;
    }

    public static void bindService(Context context){
    }


    // 同步数据时的自增序列
    public static long getUploadIncrementId(){
       // The value comes from the JVM's nanosecond timer, so it does not decrease within a process
       // run, but values are neither consecutive nor comparable across runs.
       return System.nanoTime();
    }


    /**
     * Empty means the id is not generated yet; getSessionId fills it once and later calls return
     * the cached value.
     */
    public   static String sessionId = "";

    public static String getSessionId(){
        if("".equals(sessionId)) {
          // This local shadows the static field inside the block, which is why the result is
          // stored through the qualified DHLogInit.sessionId below. The final return, outside the
          // block, reads the static field.
          String sessionId = "";
          Random random = new Random();
            for (int k = 0; k < 32; k++) {
                // Each of the 32 positions is a coin flip between a letter and a digit. A letter
                // then picks an uppercase ('A', 65) or lowercase ('a', 97) base plus an offset of
                // 0 to 25, e.g. 97 with nextInt(26)=2 gives 'c'.
                int type = random.nextInt(2) % 2 == 0 ? 0 : 1;  //类型是 字符还是数字
                String charOrNum = (type == 0) ? "char" : "num";
                if ("char".equalsIgnoreCase(charOrNum)) { // 字符串
                    int charType = random.nextInt(2) % 2 == 0 ? 65 : 97; // 大写或小写
                    sessionId += (char) (random.nextInt(26) + charType);
                } else if ("num".equalsIgnoreCase(charOrNum)) { // 数字
                    sessionId += String.valueOf(random.nextInt(10));
                }
            }
            DHLogInit.sessionId = sessionId;
        }
        return sessionId ;
    }

    private void build(Builder builder) {

        try {
            this.mContext = builder.mContext;

            System.out.println("进程"+ Process.myPid() +"build 1");
            if(builder.mBaseInfo != null) {
                    //静态值
                System.out.println("进程"+ Process.myPid() +"build 2");
                JSONObject object = new JSONObject();
                // Base-info fields are written first so that the user map read next can overwrite
                // any key they share.
                DHUtils.pushInfo(builder.mBaseInfo,object,mContext);

                // This holds the user put() values, which Builder.build stores just before this
                // method runs.
                JSONObject baseMap = new JSONObject(builder.mEntity.getBaseJson());
               // 用户填入的值优先
                Iterator it = baseMap.keys();// 获得json对象的所有key
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = baseMap.getString(key);
                    object.put(key,value);
                }
                // session_id is overwritten after the merge so it matches getSessionId;
                // Builder.put already refuses that key.
                System.out.println("进程"+ Process.myPid() +"强制设置sessionId:"+getSessionId());
                object.put("session_id", sessionId);
                builder.mEntity.setBaseJson(object.toString());
            }


            // mHandlers is a map, so this replaces any earlier handler with the same tag. Without
            // a registered handler, DHLogger calls for the tag are only written to Log.
            if (builder.mHandler != null) {
                builder.mHandler.setEntity(builder.mEntity);
                DHLogger.mHandlers.put(builder.mHandler.tag(), builder.mHandler);
            }
            if (DHLogUtils.isAndroid()) {
                // Only the thread that calls build gets this handler; other threads keep their
                // own.
                Thread thread = Thread.currentThread();
                thread.setUncaughtExceptionHandler(new DHLogUncaughtExceptionHandler());
            }
        } catch (Exception e) {
            // Any failure is logged and the remaining steps are skipped, so the handler may stay
            // unregistered.
            DHLogger.e(e.toString());
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    public void addUploadRunnable(UploadRunnable run) {
        // The runnable runs synchronously on the caller's thread; nothing is queued.
        run.run();
    }



    public static DHLogInit getInstance() {
        return mDHInit;
    }

    public static class Builder {

        JSONObject map = new JSONObject();
        DHInitEntity mEntity = new DHInitEntity();
        DHBaseHandler mHandler;
        Object mContext;
        int mErrorHandle;
        Class<?> mBaseInfo;

        private Builder() {

        }

        public Builder tag(String tag) {
            mEntity.setTag(tag);
            return this;
        }


        public Builder context(Context context) {
            this.mContext = context;
            mEntity.setContext(mContext);
            return this;
        }

        public Builder loggerType(int loggerType) {
            mEntity.setLoggerType(loggerType);
            return this;
        }


        public Builder errorHandle(int errorHandle) {
            this.mErrorHandle = errorHandle;
            mEntity.setErrorHandle(this.mErrorHandle);
            return this;
        }

        public Builder baseInfo(Class<?> baseInfo) {
            this.mBaseInfo = baseInfo;
            return this;
        }
        public Builder url(String url) {
            mEntity.setUrl(url);
            return this;
        }

        public Builder fileDirectory(String fileDirectory) {
            mEntity.setFileDirectory(fileDirectory);
            return this;
        }

        public Builder register(DHBaseHandler handler) {
            this.mHandler = handler;
            return this;
        }

        public Builder config(String config) {
            mEntity.setConfig(config);
            return this;
        }


        public Builder put(String key, String value) {
            try {
                // session_id is dropped silently here because build sets it from getSessionId.
                if(!"session_id".equals(key)) {
                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }




        /**
         * This can be called more than once: later calls reuse the singleton and rerun build,
         * which replaces its context and registers the new handler.
         */
        public void build() {
            // This must come before build reads getBaseJson, or the user values would be lost.
            mEntity.setBaseJson(map.toString());
            if (mDHInit == null) {
                mDHInit = new DHLogInit(this);
            }else{
                mDHInit.build(this);
            }
        }
    }




}
