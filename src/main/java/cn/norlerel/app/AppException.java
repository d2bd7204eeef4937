/*
 * Single checked exception for network and parsing errors; parse passes an existing AppException
 * through without wrapping it again.
 */
package cn.norlerel.app;

/**
 * 网络或数据解析异常
 */
public class AppException extends Exception {

	private AppException(Exception cause) {
		super(cause);
	}

	public static AppException parse(Exception e) {
		return e instanceof AppException ? (AppException) e : new AppException(e);
	}
}
