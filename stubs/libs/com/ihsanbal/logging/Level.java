// Stand-in for com.github.ihsanbal:LoggingInterceptor (not served here): how much of the OkHttp traffic is logged.
package com.ihsanbal.logging;

public enum Level {
    NONE, BASIC, HEADERS, BODY
}
