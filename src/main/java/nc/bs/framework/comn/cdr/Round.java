/*
 * Carries one recorded call: an id drawn from NcRecorder.getSeqNo at construction, the invocation
 * info and the result. Equality compares ids only. The external form is the id as a long followed
 * by the invocation info and the result as objects, and readExternal reads them back in the same
 * order.
 */
package nc.bs.framework.comn.cdr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import nc.bs.framework.common.InvocationInfo;
import nc.bs.framework.comn.Result;

/**
 * 调用轮次信息.
 * 定义一次调用的过程信息
 *
 */
public class Round implements Externalizable, Serializable {

    private long round_id;

    private InvocationInfo invocationInfo;

    private Object result;

    private static final long INVALID_ID = -1;

    public Round() {
        this(null, null);
    }

    public Round(InvocationInfo ii) {
        this(ii, null);
    }

    public Round(InvocationInfo ii, Object res) {
        setRound_id(NcRecorder.getSeqNo());
        invocationInfo = ii;
        result = res;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof Round)
            return this.round_id == ((Round) obj).getRound_id();
        return false;
    }

    /**
     * Every constructor assigns a getSeqNo value, which is the time shifted left and so not
     * negative; only a later setRound_id to -1 or below makes a round invalid.
     */
    public boolean isValid() {
        return round_id > INVALID_ID;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        round_id = in.readLong();
        invocationInfo = (InvocationInfo) in.readObject();
        // The cast means reading back succeeds only when the stored result was a Result or null.
        result = (Result) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(round_id);
        if (null != invocationInfo) {
            out.writeObject(invocationInfo);
        } else {
            out.writeObject(null);
        }
        if (null != result) {
            out.writeObject(result);
        } else {
            out.writeObject(null);
        }
    }

    public long getRound_id() {
        return round_id;
    }

    public void setRound_id(long round_id) {
        this.round_id = round_id;
    }

    public InvocationInfo getInvocationInfo() {
        return invocationInfo;
    }

    public void setInvocationInfo(InvocationInfo invocationInfo) {
        this.invocationInfo = invocationInfo;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

}
