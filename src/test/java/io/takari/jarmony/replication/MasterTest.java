/*
 * Tests that an upload from one in-memory master to its connected neighbors either commits the
 * same bytes on every participant or rolls back on all of them. Each test connects masters,
 * uploads a seeded random payload under one key, compares the returned per-participant statuses,
 * then inspects each master's stored objects.
 */
package io.takari.jarmony.replication;

import static io.takari.jarmony.replication.Master.Transaction.Status.COMMITTED;
import static io.takari.jarmony.replication.Master.Transaction.Status.ROLLED_BACK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.takari.jarmony.example.JarmonyExample.MemoryMaster;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class MasterTest {

  private final ObjectKey key = new ObjectKey("object");

  // More than one chunk of 4096 bytes
  private final byte[] bytes = new byte[10000];

  {
    // A fixed seed makes the payload identical on every run.
    new Random(1).nextBytes(bytes);
  }

  private List<Master.Transaction.Status> upload(Master master, Master... neighbors) {
    for (Master neighbor : neighbors) {
      master.connect(neighbor);
    }
    // Maps each transaction info returned by upload to its status, keeping the order upload
    // returns them in.
    return Lists.transform(master.upload(key, new ByteArrayInputStream(bytes)),
        info -> info.status());
  }

  @Test
  public void everyParticipantCommitsTheSameBytes() {
    MemoryMaster a = new MemoryMaster("a", false);
    MemoryMaster b = new MemoryMaster("b", false);
    MemoryMaster c = new MemoryMaster("c", false);

    assertEquals(ImmutableList.of(COMMITTED, COMMITTED, COMMITTED), upload(a, b, c));
    for (MemoryMaster master : ImmutableList.of(a, b, c)) {
      assertArrayEquals(bytes, master.objects.get(key));
    }
  }

  @Test
  public void aFailedCommitOrWriteRollsBackAll() {
    MemoryMaster a = new MemoryMaster("a", false);
    MemoryMaster b = new MemoryMaster("b", false);

    // The third master is built with the true flag, the case expected to fail at commit, so even a
    // and b must end rolled back.
    assertEquals(ImmutableList.of(ROLLED_BACK, ROLLED_BACK, ROLLED_BACK),
        upload(a, b, new MemoryMaster("failing commit", true)));
    assertEquals(ImmutableList.of(ROLLED_BACK, ROLLED_BACK),
        upload(new MemoryMaster("c", false), failingWrites("failing write")));
    // Neither a nor b may keep the object once its transaction rolled back.
    assertTrue(a.objects.isEmpty() && b.objects.isEmpty());
  }

  /**
   * Wraps the parent's transaction so that each write throws while info, commit and rollback still
   * delegate, so the rollback follows a failed write rather than a failed commit.
   */
  private static Master failingWrites(String name) {
    return new MemoryMaster(name, false) {
      @Override
      protected Transaction open(ObjectKey key) {
        Transaction transaction = super.open(key);
        return new Transaction() {
          @Override
          public Info info() {
            return transaction.info();
          }

          @Override
          public void write(byte[] buffer, int length) {
            throw new IllegalStateException("write failed");
          }

          @Override
          public boolean commit() {
            return transaction.commit();
          }

          @Override
          public boolean rollback() {
            return transaction.rollback();
          }
        };
      }
    };
  }
}
