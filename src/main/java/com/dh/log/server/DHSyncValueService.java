/*
 * Android service that shares a counter and a session id through an ISyncValueInterface binder.
 * onBind returns the same binder object for each bind, so clients that bind to this instance read
 * the same counter and the same session id.
 */
package com.dh.log.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 同步值的服务
 */
public class DHSyncValueService extends Service {
	private String sessionId = "";

	/**
	 * Starts at 0, so the first incrementUploadId call returns 1; incrementAndGet keeps concurrent
	 * binder calls from sharing a value.
	 */
	private AtomicLong incrementUploadId = new AtomicLong(0);

	private final ISyncValueInterface.Stub binder = new ISyncValueInterface.Stub() {

		@Override
		public long incrementUploadId() throws RemoteException {
			return incrementUploadId.incrementAndGet();
		}

		@Override
		public synchronized String getSessionId() throws RemoteException {
			if ("".equals(sessionId)) {
				String val = "";
				Random random = new Random();
				for (int i = 0; i < 32; i++) {
					// Each of the 32 characters is a letter or a digit with even odds; a letter
					// adds 0–25 to 65 or 97, e.g. 97 + 2 gives 'c'.
					String charOrNum = (random.nextInt(2) % 2 == 0) ? "char" : "num";
					if ("char".equalsIgnoreCase(charOrNum)) {
						int choice =  (random.nextInt(2) % 2 == 0) ? 65 : 97;
						val += (char) (choice + random.nextInt(26));
					} else if ("num".equalsIgnoreCase(charOrNum)) {
						val += String.valueOf(random.nextInt(10));
					}
				}
				sessionId = val;
			}
			return sessionId;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("DHUnion DHSyncValueService进程OnCreate" + android.os.Process.myPid());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
