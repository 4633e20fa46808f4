package com.torsazo.android.wearable.internal;

import android.os.Parcelable;

import com.torsazo.android.wearable.PutDataRequest;

class InnerPutDataRequest extends PutDataRequest {

    /**
     * Unparcelling this subclass goes through PutDataRequest's own creator.
     */
    public static final Parcelable.Creator<PutDataRequest> CREATOR = PutDataRequest.CREATOR;

    /**
     * Copies five values from the given request; the source is only read.
     */
    InnerPutDataRequest(PutDataRequest putDataRequest) {
        super(putDataRequest.d(), putDataRequest.b(), putDataRequest.e(),
                putDataRequest.c(), putDataRequest.g());
    }

    static InnerPutDataRequest wrap(PutDataRequest putDataRequest) {
        return new InnerPutDataRequest(putDataRequest);
    }

    /**
     * Public re-declaration that only delegates to the superclass f().
     */
    @Override
    public PutDataRequest f() {
        return super.f();
    }
}
