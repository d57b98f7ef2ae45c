/*
 * A TransactionException subtype that passes its infos and cause unchanged to the parent.
 */
package io.takari.jarmony.replication;

import java.util.List;

public class RollbackException extends TransactionException {

    public RollbackException(List<Master.Transaction.Info> infos, Throwable cause) {
        super(infos, cause);
    }
}
