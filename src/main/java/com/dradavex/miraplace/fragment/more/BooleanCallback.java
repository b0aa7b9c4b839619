/*
 * Implements a Kotlin one-argument function that takes a Boolean, ignores it and returns Unit,
 * keeping the fragment it was built with.
 */
package com.dradavex.miraplace.fragment.more;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class BooleanCallback implements Function1<Boolean, Unit> {
    final EditMemberProfileFragment fragment;

    BooleanCallback(EditMemberProfileFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(Boolean aBoolean) {
        return Unit.INSTANCE;
    }
}
