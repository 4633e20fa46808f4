package companion.misc;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The data items a getDataItems call answers; release drops them. */
public class DataItemBuffer extends DataBuffer<DataItem> implements Result {
    private final Status status;

    public DataItemBuffer(Status status, List<DataItem> items) {
        this.status = status;
        this.list = items != null ? new ArrayList<>(items) : Collections.<DataItem>emptyList();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void release() {
        list = Collections.<DataItem>emptyList();
    }
}
