package com.solladex.applock.support;

/**
 * An exception that is thrown by AppLock
 */
public class AppLockException extends RuntimeException {
}
