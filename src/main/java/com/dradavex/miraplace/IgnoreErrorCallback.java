/*
 * Shared error handler that swallows any Throwable, so a failed request leaves every cached value
 * unchanged.
 */
package com.dradavex.miraplace;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class IgnoreErrorCallback implements Function1<Throwable, Unit> {

    @Override
    public Unit invoke(Throwable throwable) {
        return Unit.INSTANCE;
    }
}
