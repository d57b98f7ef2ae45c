/*
 * Unchecked exception that carries the infos of the transactions involved, so a caller can inspect
 * each one's name, status, URL and duration.
 */
package io.takari.jarmony.replication;

import java.util.List;

public class TransactionException extends RuntimeException {

    private final List<Master.Transaction.Info> infos;

    public TransactionException(List<Master.Transaction.Info> infos, Throwable cause) {
        super(cause);
        this.infos = infos;
    }

    public List<Master.Transaction.Info> getInfos() {
        return infos;
    }
}
