/*
 * Read timeouts in milliseconds for ApiExecutor connections: NORMAL waits 1000 ms and LONG waits
 * 3000 ms.
 */
package jp.zenvanex.omotenashi.core.http;

/**
 * リードタイムアウト値を設定するEnum
 */
public enum ReadTimeout {
	NORMAL(1 * 1000),
	LONG(3 * 1000),
	;

	private final int mTimeout;

	private ReadTimeout(int timeout) {
		mTimeout = timeout;
	}

	public int getTimeoutMsec() {
		return mTimeout;
	}
}
