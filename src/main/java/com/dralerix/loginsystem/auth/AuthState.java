/*
 * The three phases an AuthSession can be in.
 */
package com.dralerix.loginsystem.auth;

public enum AuthState { AUTHENTICATED, WAITING_FOR_LOGIN, WAITING_FOR_REGISTER }
