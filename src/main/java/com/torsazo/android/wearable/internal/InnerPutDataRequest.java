/*
 * Copies a PutDataRequest into this subclass by passing its version code, URI, asset bundle, data
 * and deadline to the superclass constructor. The package's wrapper then calls setUrgent on the
 * copy, not on the original.
 */
package com.torsazo.android.wearable.internal;

import android.os.Parcelable;

import com.torsazo.android.wearable.PutDataRequest;

class InnerPutDataRequest extends PutDataRequest {

    /**
     * Shares the superclass creator, so parcels are read back through PutDataRequest's own logic.
     */
    public static final Parcelable.Creator<PutDataRequest> CREATOR = PutDataRequest.CREATOR;

    InnerPutDataRequest(PutDataRequest putDataRequest) {
        super(putDataRequest.getVersionCode(), putDataRequest.getUri(), putDataRequest.getAssetBundle(),
                putDataRequest.getData(), putDataRequest.getDeadline());
    }

    static InnerPutDataRequest wrap(PutDataRequest putDataRequest) {
        return new InnerPutDataRequest(putDataRequest);
    }

    /**
     * Public re-declaration that only delegates to the superclass setUrgent().
     */
    @Override
    public PutDataRequest setUrgent() {
        return super.setUrgent();
    }
}
